// Stand-in for Minecraft (Tag): an NBT container element (compound or list); SNBT text of stored values.
package net.minecraft.nbt;

public interface Tag {
    /** SNBT text of a stored value, read back by {@link TagParser}. */
    static String snbt(Object v) {
        if (v instanceof Byte b) return b + "b";
        if (v instanceof Long l) return l + "L";
        if (v instanceof Float f) return f + "f";
        if (v instanceof Double d) return d + "d";
        if (v instanceof String s) return quote(s);
        if (v instanceof int[] a) {
            StringBuilder sb = new StringBuilder("[I;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]);
            return sb.append(']').toString();
        }
        return String.valueOf(v);
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
