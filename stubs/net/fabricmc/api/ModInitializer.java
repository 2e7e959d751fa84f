// Stand-in for Fabric loader: the mod entrypoint that the stand-in server calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
