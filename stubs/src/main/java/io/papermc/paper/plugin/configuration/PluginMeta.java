// Stand-in of the Paper API: what a plug-in's plugin.yml declares.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
