// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
