/*
 * Callback contract: load a module library, or return its path, either with or without update.
 */
package com.tencent.updatelib;

public interface UpdateLibCallback {
    public boolean loadWithoutUpdate(String moduleName, String libName);
    public boolean loadWithUpdate(String moduleName, String libraryName);
    public String getPathWithoutUpdate(String moduleName, String libName);
    public String getPathWithUpdate(String moduleName, String libName);
}
