package com.selsarex.util;

import java.util.Random;

/**
 * Random first-name minter for linked portal pairs. Each end of a pair
 * appends a distinct index suffix on display: {@code name-0} / {@code name-1}.
 * Un-paired portals stay unnamed — see {@code labelFor}.
 */
public final class PairNameMinter {
    private PairNameMinter() {}

    /** Pool of fifty short nicknames. */
    public static final String[] NAMES = {
        "Rich", "Bob", "Vera", "Owen", "Pete",
        "Grace", "Hugo", "Mira", "Theo", "Zara",
        "Finn", "Lila", "Otto", "Ruby", "Sage",
        "Leo", "Iris", "Nova", "Cleo", "Jude",
        "Maya", "Rex", "Tess", "Vince", "Wren",
        "Yara", "Zane", "Cora", "Dex", "Elsa",
        "Fox", "Gus", "Hazel", "Ivy", "Jax",
        "Kai", "Luna", "Milo", "Nora", "Otis",
        "Pip", "Quinn", "Remy", "Stella", "Tobi",
        "Una", "Vesper", "Wally", "Xena", "Yuri"
    };

    /**
     * One shared generator. java.util.Random is safe for concurrent calls.
     */
    private static final Random RNG = new Random();

    /** Pick a random name from {@link #NAMES}. Each call advances {@link #RNG}. */
    public static String randomName() {
        // Uniform over all fifty names. Nothing prevents two pairs from drawing the same name.
        return NAMES[RNG.nextInt(NAMES.length)];
    }

    /**
     * Format {@code name-N} for a single end of the pair. Returns
     * {@code "(unnamed)"} when the name is null or empty.
     *
     * @param name shared pair name, or {@code null}/empty if un-paired
     * @param autoIndex index of the pair end this label appears on
     */
    public static String labelFor(String name, int autoIndex) {
        // autoIndex is appended as given and not range-checked. For example, ("Vera", 1) gives
        // "Vera-1".
        if (name == null || name.isEmpty()) return "(unnamed)";
        return name + "-" + autoIndex;
    }
}
