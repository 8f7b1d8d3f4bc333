// Stand-in for the online book search site that the builds name by a placeholder host
// (books.example, search.example, www.search.example): answers
// /cgi-bin/hax/search.cgi/rawsearch?charset=<rm.dat 107>&string=<words> by searching a folder of
// books (file names and contents, case-insensitive) and listing the matches as http:// links, and
// serves those books under /books/<name> (with "Range: bytes=n-" for resumed downloads).
// Start: java -cp stubs/target/stubs-1.0.jar searchsite.SearchSite <port> <books-folder>
// The phone reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so requests
// may carry absolute URIs (GET http://books.example/...); plain paths work as well.
package searchsite;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

public class SearchSite {
	static File folder;

	public static void main(String[] args) throws IOException {
		folder = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SearchSite on 127.0.0.1:" + args[0] + " serving " + folder.getAbsolutePath());
		while (true) {
			final Socket s = server.accept();
			new Thread(() -> {
				try (Socket c = s) {
					handle(c);
				} catch (Exception e) {
					System.out.println(e);
				}
			}).start();
		}
	}

	// A plain socket, not com.sun.net.httpserver: that one refuses the "%%" the builds write for '%'.
	static void handle(Socket c) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
		String[] line = in.readLine().split(" ");
		String uri = line[1], host = "127.0.0.1:" + c.getLocalPort(), range = null, h;
		while ((h = in.readLine()) != null && h.length() > 0) {
			if (h.toLowerCase().startsWith("host:")) host = h.substring(5).trim();
			if (h.toLowerCase().startsWith("range:")) range = h.substring(6).trim();
		}
		if (uri.startsWith("http://")) {
			int slash = uri.indexOf('/', 7);
			host = uri.substring(7, slash < 0 ? uri.length() : slash);
			uri = slash < 0 ? "/" : uri.substring(slash);
		}
		int q = uri.indexOf('?');
		String path = q < 0 ? uri : uri.substring(0, q);
		OutputStream out = c.getOutputStream();
		if (path.endsWith("/rawsearch")) {
			search(out, q < 0 ? "" : uri.substring(q + 1), host);
		} else if (path.startsWith("/books/")) {
			File f = new File(folder, new String(unescape(path.substring(7)), "UTF-8"));
			if (f.getParentFile().getCanonicalFile().equals(folder.getCanonicalFile()) && f.isFile()) book(out, f, range);
			else path = "";
		}
		if (!path.endsWith("/rawsearch") && !path.startsWith("/books/")) send(out, "404 Not Found", "text/plain", "Not found".getBytes("ISO-8859-1"), "");
	}

	// The builds write ' ' as '+', '%' as "%%" and other bytes as %XX (bytes of the charset given).
	static byte[] unescape(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') out.write(' ');
			else if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) == '%') { out.write('%'); i++; }
			else if (c == '%' && i + 2 < s.length()) { out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
			else out.write(c);
		}
		return out.toByteArray();
	}

	static void search(OutputStream out, String query, String host) throws IOException {
		String charset = "windows-1251", words = "";
		for (String p : query.split("&")) {
			if (p.startsWith("charset=")) charset = new String(unescape(p.substring(8)), "ISO-8859-1");
			if (p.startsWith("string=")) words = p.substring(7);
		}
		Charset cs = Charset.isSupported(charset) ? Charset.forName(charset) : Charset.forName("windows-1251");
		words = new String(unescape(words), cs).toLowerCase().trim();
		StringBuilder page = new StringBuilder("<html><body>\r\n<p>Search: " + html(words) + "</p>\r\n");
		int found = 0;
		File[] files = folder.listFiles();
		if (files != null && words.length() > 0) {
			Arrays.sort(files);
			for (File f : files) {
				if (!f.isFile()) continue;
				String text = (f.getName() + "\n" + new String(Files.readAllBytes(f.toPath()), cs)).toLowerCase();
				boolean all = true;
				for (String w : words.split("\\s+")) all &= text.contains(w);
				if (!all) continue;
				String url = "http://" + host + "/books/" + escape(f.getName());
				page.append("<p>").append(html(f.getName())).append(" (").append(f.length()).append(" bytes)<br>\r\n<a href=\"")
						.append(url).append("\">").append(url).append("</a></p>\r\n");
				found++;
			}
		}
		page.append("<p>Found: ").append(found).append("</p>\r\n</body></html>\r\n");
		send(out, "200 OK", "text/html; charset=" + cs.name(), page.toString().getBytes(cs), "");
	}

	static String escape(String name) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : name.getBytes("UTF-8")) {
			char c = (char) (b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "._-~".indexOf(c) >= 0) sb.append(c);
			else sb.append('%').append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void book(OutputStream out, File f, String range) throws IOException {
		byte[] data = Files.readAllBytes(f.toPath());
		int from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
		if (from <= 0 || from >= data.length) {
			send(out, "200 OK", "application/octet-stream", data, "");
			return;
		}
		send(out, "206 Partial Content", "application/octet-stream", Arrays.copyOfRange(data, from, data.length),
				"Content-Range: bytes " + from + "-" + (data.length - 1) + "/" + data.length + "\r\n");
	}

	static void send(OutputStream out, String status, String type, byte[] body, String extra) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n" + extra
				+ "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
