// Stand-in for Minecraft (ListTag): an ordered NBT list; written as SNBT [a,b,...].
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Object> items = new ArrayList<>();

    void addValue(Object v) {
        items.add(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) sb.append(i > 0 ? "," : "").append(Tag.snbt(items.get(i)));
        return sb.append(']').toString();
    }
}
