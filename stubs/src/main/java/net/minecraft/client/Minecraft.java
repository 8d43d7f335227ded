// Stand-in for Minecraft (Minecraft): the one client: its level, player, font, frame timer, buffers and task queue.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    private final DeltaTracker timer = new DeltaTracker();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Queues work for the client thread; it runs at the client's next turn (see runTasks). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs queued work, including work queued while running. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
