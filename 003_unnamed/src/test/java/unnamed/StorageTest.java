package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.Test;

import storage.ByteSearch;

// a phone with a storage card (OSVersion 56 and the JAD's storage property): the fonts and the
// root of the file list come from storage.ByteSearch
public class StorageTest {

	@Test
	public void fontsAndListFromStorage() throws Exception {
		Phone.start();
		// The font is stored under the storage root that the JAD property names below, so
		// initFonts lists it by its bare file name.
		Phone.put("4:\\TINY.FNT", Files.readAllBytes(new java.io.File("../res/sans8.fnt").toPath()));
		// The jad field is reached by reflection so the storage property can be added to its
		// manifest before AppUi is created.
		Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		((Manifest) jad.get(Phone.emulator)).getMainAttributes().putValue("storage", "4:\\");
		// as MIDlet1.startApp sets them up
		new AppUi();
		if (AppUi.hasStorage) MIDlet1.lowMemory = ByteSearch.instance.init(true);
		assertTrue(MIDlet1.lowMemory);
		AppUi.initFonts(ReaderCanvas.font);
		assertTrue(Arrays.asList(AppUi.fontNames).contains("TINY.FNT"));
		// the root lists the storage card, where every name counts as ignored: only the parent entry
		AppUi.reloadFileList();
		assertEquals(1, AppUi.fileCount);
		assertEquals("\\..", AppUi.fileNames[0]);
	}
}
