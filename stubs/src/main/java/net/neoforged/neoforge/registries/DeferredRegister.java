// Stand-in for NeoForge (DeferredRegister): collects a mod's entries and registers them when RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

/**
 * Creates each entry via Item.register whenever the bus fires RegisterEvent, whereas NeoForge acts
 * only on the event for its own registry key.
 */
public abstract class DeferredRegister<T> {
    protected final String namespace;
    private boolean attached;

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    /** Hooks this register onto the mod bus; its entries are created on the bus's RegisterEvent. */
    public void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("Deferred register " + namespace + " is already attached to a bus");
        }
        attached = true;
        bus.addListener(RegisterEvent.class, event -> registerEntries());
    }

    protected abstract void registerEntries();

    public static final class Items extends DeferredRegister<Item> {
        private final List<Entry<?>> entries = new ArrayList<>();

        private Items(String namespace) {
            super(namespace);
        }

        /**
         * A repeated name is accepted here, whereas NeoForge throws.
         */
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            DeferredItem<I> holder = new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
            entries.add(new Entry<>(holder, factory));
            return holder;
        }

        @Override
        protected void registerEntries() {
            for (Entry<?> entry : entries) {
                entry.create();
            }
        }

        private record Entry<I extends Item>(DeferredItem<I> holder, Supplier<? extends I> factory) {
            void create() {
                I item = factory.get();
                Item.register(holder.getId().toString(), item);
                holder.bind(item);
            }
        }
    }
}
