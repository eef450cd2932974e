// Stand-in for loading the native download engines' libraries (libp2pproxy.so, libnonp2pproxy.so):
// registered with UpdateLibHelper.setUpdateLibCallback in place of System.loadLibrary, it loads a
// module given to it by loading its engine stand-in's class (com.tencent.<module>proxy.DownloadFacade);
// other modules are not found. No library files: module paths are "".
package standin;

import com.tencent.updatelib.UpdateLibCallback;

import java.util.Arrays;
import java.util.List;

public class EngineLibraries implements UpdateLibCallback {
	private final List<String> modules;

	public EngineLibraries(String... modules) {
		this.modules = Arrays.asList(modules);
	}

	@Override
	public boolean loadWithoutUpdate(String moduleName, String libName) {
		if (!modules.contains(moduleName) || !libName.equals("lib" + moduleName + "proxy.so")) {
			return false;
		}
		try {
			// This loads a Java class and no native code, unlike System.loadLibrary.
			Class.forName("com.tencent." + moduleName + "proxy.DownloadFacade");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean loadWithUpdate(String moduleName, String libName) {
		return loadWithoutUpdate(moduleName, libName);
	}

	@Override
	public String getPathWithoutUpdate(String moduleName, String libName) {
		return "";
	}

	@Override
	public String getPathWithUpdate(String moduleName, String libName) {
		return "";
	}
}
