// Stand-in for FML (ModContainer): one loaded mod, with the version from its mods.toml.
package net.neoforged.fml;

public final class ModContainer {
    private final ModInfo info;

    ModContainer(String version) {
        this.info = new ModInfo(version);
    }

    public ModInfo getModInfo() {
        return info;
    }

    public static final class ModInfo {
        private final String version;

        private ModInfo(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }
}
