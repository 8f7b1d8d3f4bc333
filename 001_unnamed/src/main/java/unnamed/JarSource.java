package unnamed;

// paths of the form "resource:<path>" name a resource inside the jar
public final class JarSource {
	
	public static final StreamDataSource openJar(String absPath) throws Exception {
		// cut "resource:" for the resource lookup
		return new StreamDataSource(absPath, new ResourceStreamOpener(absPath.substring(9)), false);
	}
	
	public static final boolean isJarPath(String path) {
		return path.startsWith("resource:");
	}	
	
}
