// Example host (stand-in for NeoForge's loader and the game): constructs the mod, posts the loader's
// and the game's events, runs an integrated server with one player, and reads actions from the console.
package examplehost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Host {

    private static final List<String> HELP = List.of(
        "/<command>                run a command as the player (op)",
        "console <command>         run a command from the server console",
        "complete <partial line>   tab completions for a command line",
        "tick [n]                  run n game ticks (default 1); each ends with a client frame",
        "wait <seconds>            let wall-clock time pass (timers that count seconds)",
        "restart                   stop the integrated server (saving) and start it again on the same world",
        "use | attack              right / left click at what the player looks at",
        "frame                     what the last client frame drew",
        "shaders on|off            a shader pack: a shadow pass is drawn before the main pass",
        "help | quit");

    private static MinecraftServer server;
    private static ServerPlayer player;

    private Host() {}

    public static void main(String[] args) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModActions.init();
        loadMods(modBus);
        // A single RegisterEvent is posted here, where NeoForge posts one for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        // Only the tools and utilities tab gets a contents event, where NeoForge posts one for
        // each creative tab.
        BuildCreativeModeTabContentsEvent tools = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES);
        modBus.post(tools);
        ConsoleOut.line("creative tab " + CreativeModeTabs.TOOLS_AND_UTILITIES.location() + ": "
            + tools.getAccepted().stream().map(Item::toString).toList());

        server = new MinecraftServer(Path.of("").toAbsolutePath(), System.getProperty("host.world", "world"));
        start();
        player = server.getPlayerList().placeNewPlayer("Dev", new Vec3(0.5, 64, 0.5), 4);
        ClientActions.join();
        ConsoleOut.line("ready: type help");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // `complete` keeps a trailing space: an empty last argument is completed too.
            line = line.strip().startsWith("complete ") ? line.stripLeading() : line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            ConsoleOut.line("> " + line);
            if (line.equals("quit")) break;
            try {
                run(line);
            } catch (RuntimeException e) {
                ConsoleOut.line("error: " + e);
            }
        }
        stop();
        System.exit(0);
    }

    private static void run(String line) throws InterruptedException {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        switch (w[0]) {
            case "console" -> server.getCommands().performPrefixedCommand(new CommandSourceStack(server), rest);
            case "complete" -> ConsoleOut.line("completions: "
                + server.getCommands().complete(player.createCommandSourceStack(), rest));
            case "tick" -> {
                int n = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < n; i++) tick();
            }
            case "wait" -> Thread.sleep((long) (Double.parseDouble(rest) * 1000));
            case "restart" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                stop();
                server.restart();
                start();
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                ClientActions.afterServerTick();
            }
            case "use" -> ClientActions.use();
            case "attack" -> ClientActions.attack();
            case "frame" -> ClientActions.frame();
            case "shaders" -> ClientActions.shaders(rest.equals("on"));
            case "help" -> Stream.of(HELP, WorldActions.HELP, ModActions.HELP).flatMap(List::stream)
                .forEach(ConsoleOut::line);
            default -> {
                if (!ModActions.handle(server, player, line) && !WorldActions.handle(server, player, line)) {
                    ConsoleOut.line("unknown action: " + w[0] + " (type help)");
                }
            }
        }
    }

    /** One game tick, as the game runs it, then the client's turn. */
    private static void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        ModActions.physicsTick(server.getAllLevels());
        for (ServerLevel level : server.getAllLevels()) level.tickEntities();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        ClientActions.afterServerTick();
    }

    /**
     * Neither ServerAboutToStartEvent nor ServerStartingEvent is posted here, though NeoForge
     * posts both before ServerStartedEvent.
     */
    private static void start() {
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    private static void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** As the loader does: the @Mod class is built with the mod bus, @EventBusSubscriber classes registered. */
    private static void loadMods(IEventBus modBus) throws Exception {
        ClassLoader loader = Host.class.getClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            // Only mods found as unpacked class directories are loaded, and a mods.toml inside a
            // jar is skipped, whereas NeoForge's loader reads mod jars.
            if (!toml.getProtocol().equals("file")) continue;
            Path root = Path.of(toml.toURI()).getParent().getParent();
            List<String> mods = new ArrayList<>();
            List<String> subscribers = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    scan(f, mods, subscribers);
                }
            }
            for (String name : mods) {
                Class<?> cls = Class.forName(name, true, loader);
                Constructor<?> ctor = cls.getConstructor(IEventBus.class);
                ctor.newInstance(modBus);
            }
            for (String name : subscribers) {
                Class<?> cls = Class.forName(name, true, loader);
                EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
                // Each matching subscriber class is registered on the game bus, whatever bus or
                // mod id its annotation names, whereas NeoForge can also register a subscriber on
                // its mod's bus.
                if (sub.value().length == 0 || Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                    NeoForge.EVENT_BUS.register(cls);
                }
            }
        }
    }

    private static void scan(Path classFile, List<String> mods, List<String> subscribers) throws IOException {
        try (InputStream in = Files.newInputStream(classFile)) {
            ClassReader reader = new ClassReader(in);
            String name = reader.getClassName().replace('/', '.');
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) mods.add(name);
                    if (descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) subscribers.add(name);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
    }
}
