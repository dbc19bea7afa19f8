// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ANVIL, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BLAZE_POWDER, COMMAND_BLOCK, DIAMOND, ELYTRA, ENDER_CHEST,
    ENDER_EYE, GOLD_INGOT, LAPIS_LAZULI, MAGMA_CREAM, NAME_TAG, NETHERITE_INGOT, NETHER_STAR, REDSTONE, SPECTRAL_ARROW;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
