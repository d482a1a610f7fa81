// The host part (stand-in for what NeoForge and Minecraft do to load and run mods, not rebuilt): finds the @Mod and
// @EventBusSubscriber classes among the built classes, builds the mod buses and the game bus, constructs the mods,
// runs registration and the mod-bus setup events, then runs an integrated server (one overworld, a world folder, one
// player) and a client joined by an in-memory connection, and ticks both. Its main is the README's start command;
// tests and anyone running a job by hand drive the running game through the methods below.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.slf4j.Logger;

public final class GameHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static GameHost instance;

    private final Path runDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Set<ResourceLocation> pickaxeMineable = new HashSet<>();
    private Minecraft minecraft;
    private IntegratedServer server;
    private ServerPlayer serverPlayer;
    private List<GuiGraphics.DrawnText> lastFrame = List.of();
    private double mouseX;
    private double mouseY;

    private GameHost(Path runDir) {
        this.runDir = runDir.toAbsolutePath();
    }

    /**
     * The host of this JVM, playing in runDir (the game directory; worlds go to runDir/saves): the mods are loaded
     * once, as the game loads them once, so later calls return the same host.
     */
    public static synchronized GameHost boot(Path runDir) {
        if (instance == null) {
            instance = new GameHost(runDir);
            instance.load();
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Paths.get(args.length > 0 ? args[0] : "run");
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 40;
        GameHost host = boot(runDir);
        host.printRegistrations();
        host.startServer("world", "Dev");
        System.out.println("[host] server started: world " + host.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                + ", player " + host.serverPlayer.getName().getString());
        host.tick(ticks);
        System.out.println("[host] ticked " + ticks + " times");
        host.stopServer();
        System.out.println("[host] server stopped, world saved");
        System.exit(0);
    }

    // ---------------------------------------------------------------- loading

    private void load() {
        FMLEnvironment.dist = Dist.CLIENT;
        // The game's own content registers as its classes load.
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        Fluids.EMPTY.getClass();
        DataComponents.bootstrap();
        Language.inject(Language.loadFromClasspath("assets/pattern_archive/lang/en_us.json"));

        List<Class<?>> classes = scanBuiltClasses();
        Set<ModFileScanData.AnnotationData> annotations = new HashSet<>();
        for (Class<?> c : classes) {
            for (java.lang.annotation.Annotation a : c.getAnnotations()) {
                annotations.add(new ModFileScanData.AnnotationData(a.annotationType(), c));
            }
        }
        ModList.get().getAllScanData().add(new ModFileScanData(annotations));
        Map<String, String> displayNames = readDisplayNames();
        ModList.get().add(new ModContainer("minecraft", "Minecraft"));
        ModList.get().add(new ModContainer("neoforge", "NeoForge"));
        List<Class<?>> modClasses = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class))
                .sorted(Comparator.comparing(c -> c.getAnnotation(Mod.class).value())).toList();
        for (Class<?> modClass : modClasses) {
            String id = modClass.getAnnotation(Mod.class).value();
            ModContainer container = new ModContainer(id, displayNames.getOrDefault(id, id));
            ModList.get().add(container);
            mods.add(container);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber subscriber = c.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                registerSubscriber(c, subscriber.modid());
            }
        }
        for (Class<?> modClass : modClasses) {
            construct(modClass, container(modClass.getAnnotation(Mod.class).value()));
        }

        for (Map.Entry<net.minecraft.resources.ResourceKey<?>, MappedRegistry<?>> entry : BuiltInRegistries.REGISTRY.entrySet()) {
            @SuppressWarnings("unchecked")
            RegisterEvent event = new RegisterEvent((net.minecraft.resources.ResourceKey) entry.getKey(), entry.getValue());
            postModBus(event);
        }
        BuiltInRegistries.REGISTRY.values().forEach(MappedRegistry::freeze);
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        loadConfigs(ModConfig.Type.COMMON);
        loadConfigs(ModConfig.Type.STARTUP);
        postModBus(new FMLCommonSetupEvent());
        // The client starts: its configs, key mappings and screens, then client setup.
        loadConfigs(ModConfig.Type.CLIENT);
        postModBus(new RegisterKeyMappingsEvent(keyMappings));
        postModBus(new RegisterMenuScreensEvent());
        try {
            Files.createDirectories(runDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft = new Minecraft(runDir.toFile());
        postModBus(new FMLClientSetupEvent());
        readMineableTag();
        loadModels();
    }

    /**
     * The client's model load: each block and item of a namespace that ships assets needs its block state, its
     * models and their textures; what is missing is logged, as the game logs it.
     */
    private static void loadModels() {
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            JsonObject states = readAsset(id.getNamespace(), "blockstates/" + id.getPath() + ".json", "block state definition for " + id);
            if (states != null) {
                for (Map.Entry<String, JsonElement> variant : states.getAsJsonObject("variants").entrySet()) {
                    loadModel(ResourceLocation.parse(variant.getValue().getAsJsonObject().get("model").getAsString()));
                }
            }
        }
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            loadModel(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
        }
    }

    private static void loadModel(ResourceLocation model) {
        JsonObject json = readAsset(model.getNamespace(), "models/" + model.getPath() + ".json", "model " + model);
        if (json == null) {
            return;
        }
        if (json.has("parent")) {
            loadModel(ResourceLocation.parse(json.get("parent").getAsString()));
        }
        if (json.has("textures")) {
            for (Map.Entry<String, JsonElement> texture : json.getAsJsonObject("textures").entrySet()) {
                ResourceLocation id = ResourceLocation.parse(texture.getValue().getAsString());
                if (hasAssets(id.getNamespace()) && Thread.currentThread().getContextClassLoader()
                        .getResource("assets/" + id.getNamespace() + "/textures/" + id.getPath() + ".png") == null) {
                    LOGGER.warn("Missing texture {} in model {}", id, model);
                }
            }
        }
    }

    /** A namespace's asset file, or null, logging it missing when the namespace ships assets. */
    private static JsonObject readAsset(String namespace, String path, String what) {
        if (!hasAssets(namespace)) {
            return null;
        }
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/" + namespace + "/" + path)) {
            if (in == null) {
                LOGGER.warn("Missing {} (assets/{}/{})", what, namespace, path);
                return null;
            }
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Only the mods' own namespaces ship assets here; the game's and the replaced mods' art is not rebuilt. */
    private static boolean hasAssets(String namespace) {
        return Thread.currentThread().getContextClassLoader().getResource("assets/" + namespace + "/lang/en_us.json") != null;
    }

    private ModContainer container(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No mod " + modId + " for an @EventBusSubscriber"));
    }

    private void registerSubscriber(Class<?> c, String modId) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (!Modifier.isStatic(m.getModifiers())) {
                throw new IllegalStateException("@EventBusSubscriber listener is not static: " + m);
            }
            boolean modBus = IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]);
            ((EventBus) (modBus ? container(modId).getEventBus() : NeoForge.EVENT_BUS)).addMethod(null, m);
        }
    }

    private static void construct(Class<?> modClass, ModContainer container) {
        try {
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] types = constructor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i].isInstance(container.getEventBus())) {
                    args[i] = container.getEventBus();
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = FMLEnvironment.dist;
                } else {
                    throw new IllegalStateException("Unsupported mod constructor argument " + types[i] + " in " + modClass);
                }
            }
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
        }
    }

    private void postModBus(Event event) {
        for (ModContainer mod : mods) {
            mod.getEventBus().post(event);
        }
    }

    private void loadConfigs(ModConfig.Type type) {
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() == type) {
                    config.getSpec().load();
                }
            }
        }
    }

    /** Every class in the class-path folders (the built classes; jars are libraries). */
    private static List<Class<?>> scanBuiltClasses() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources("");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                        name = name.substring(0, name.length() - ".class".length());
                        if (name.contains("$") && !name.matches(".*\\$[A-Za-z].*")) {
                            continue;
                        }
                        try {
                            classes.add(Class.forName(name, false, loader));
                        } catch (ReflectiveOperationException | LinkageError ignored) {
                            // a class that can't load on this side is not a mod entry point
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Couldn't scan the built classes", e);
        }
        return classes;
    }

    /** The display names from the mods' descriptors. */
    private static Map<String, String> readDisplayNames() {
        Map<String, String> names = new java.util.HashMap<>();
        Pattern mod = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"[\\s\\S]*?displayName\\s*=\\s*\"([^\"]+)\"");
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    Matcher m = mod.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        names.put(m.group(1), m.group(2));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** The blocks a pickaxe mines, from the block tag mineable/pickaxe of every data pack on the class path. */
    private void readMineableTag() {
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("data/minecraft/tags/block/mineable/pickaxe.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    for (JsonElement value : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("values")) {
                        pickaxeMineable.add(ResourceLocation.parse(value.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pickaxeMineable.add(ResourceLocation.withDefaultNamespace("iron_block"));
        pickaxeMineable.add(ResourceLocation.withDefaultNamespace("furnace"));
    }

    private void printRegistrations() {
        System.out.println("[host] mods: " + mods.stream().map(ModContainer::getModId).toList());
        for (Map.Entry<net.minecraft.resources.ResourceKey<?>, MappedRegistry<?>> entry : BuiltInRegistries.REGISTRY.entrySet()) {
            List<String> ours = entry.getValue().keySet().stream().map(ResourceLocation::toString)
                    .filter(id -> id.startsWith("pattern_archive:")).toList();
            System.out.println("[host] " + entry.getKey().location().getPath() + ": " + ours);
        }
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tab -> System.out.println("[host] creative tab "
                + tab.getDisplayName().getString() + " (icon " + tab.getIconItem().getHoverName().getString() + "): "
                + tab.getDisplayItems().stream().map(s -> s.getHoverName().getString()).toList()));
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                System.out.println("[host] config " + config.getFileName() + " (" + config.getType() + ")");
            }
        }
        System.out.println("[host] payload types: " + net.neoforged.neoforge.network.registration.NetworkRegistry.count());
    }

    // ---------------------------------------------------------------- the server and the client

    /** Starts the integrated server on the world runDir/saves/worldName and joins it with the named player. */
    public void startServer(String worldName, String playerName) {
        if (server != null) {
            throw new IllegalStateException("The server is already running");
        }
        try {
            server = new IntegratedServer(runDir, runDir.resolve("saves").resolve(worldName));
            loadConfigs(ModConfig.Type.SERVER);
            server.overworld().load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        join(playerName);
    }

    /** The named player joins: a server player, and the client's player on a fresh client level. */
    public void join(String playerName) {
        if (serverPlayer != null) {
            leave();
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        Connection connection = new Connection();
        serverPlayer = new ServerPlayer(server, level, uuid, playerName);
        serverPlayer.connection = new ServerGamePacketListenerImpl(connection, serverPlayer);
        serverPlayer.setPos(0.5, 64, 0.5);
        server.getPlayers().add(serverPlayer);
        level.players().add(serverPlayer);

        ClientLevel clientLevel = new ClientLevel(server.getRecipeManager());
        ClientPacketListener listener = new ClientPacketListener(minecraft, connection);
        LocalPlayer player = new LocalPlayer(minecraft, clientLevel, listener, uuid, playerName);
        player.setPos(0.5, 64, 0.5);
        minecraft.joinWorld(server, listener, clientLevel, player);
        level.sendLevelTo(serverPlayer);
        tick(1);
    }

    /** The current player leaves the server. */
    public void leave() {
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu) {
            serverPlayer.doCloseContainer();
        }
        server.getPlayers().remove(serverPlayer);
        server.overworld().players().remove(serverPlayer);
        serverPlayer = null;
        minecraft.disconnect();
    }

    /** Stops the server: the stopping event, then the world is saved and unloaded. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        leave();
        try {
            server.overworld().save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.overworld().unload();
        server = null;
    }

    public boolean isRunning() {
        return server != null;
    }

    public IntegratedServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ServerPlayer player() {
        return serverPlayer;
    }

    public Minecraft client() {
        return minecraft;
    }

    public LocalPlayer clientPlayer() {
        return minecraft.player;
    }

    // ---------------------------------------------------------------- time

    /** One game tick: the server's, then the client's, then a frame. */
    public void tick() {
        server.tickServer();
        minecraft.tick();
        renderFrame();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * Ticks until the condition holds, giving the mod's background threads time between ticks; it gives up (false)
     * only after maxTicks ticks and ten seconds, as background work is slow on a busy machine.
     */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= maxTicks && System.nanoTime() > deadline) {
                return false;
            }
            tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Nothing waits: no packet either way, and no task queued on the server or the client. */
    public boolean isIdle() {
        return serverPlayer.connection.getConnection().isIdle() && !server.hasPendingTasks() && !minecraft.hasPendingTasks();
    }

    private void renderFrame() {
        GuiGraphics graphics = new GuiGraphics();
        if (minecraft.level != null && minecraft.player != null) {
            Camera camera = new Camera(minecraft.player.position().add(0, 1.62, 0));
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, 0f);
        }
        lastFrame = graphics.drawnText();
    }

    /** The text the last frame drew: the HUD, then the open screen. */
    public List<GuiGraphics.DrawnText> frameText() {
        return lastFrame;
    }

    public List<String> screenText() {
        return lastFrame.stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /** Every message the client's player was shown, oldest first. */
    public List<String> chat() {
        return minecraft.player.chatLog().stream().map(Component::getString).toList();
    }

    // ---------------------------------------------------------------- the world, as the host and as the player

    /** Sets a block in the server's world, as a command would. */
    public BlockEntity setBlock(BlockPos pos, Block block) {
        server.overworld().setBlock(pos, block.defaultBlockState(), 3);
        return server.overworld().getBlockEntity(pos);
    }

    /** Moves the player (both sides). */
    public void teleport(double x, double y, double z) {
        serverPlayer.setPos(x, y, z);
        minecraft.player.setPos(x, y, z);
    }

    /** Puts the stack in the player's selected hotbar slot (server side; the client gets it with the next sync). */
    public void hold(ItemStack stack) {
        serverPlayer.getInventory().setItem(serverPlayer.getInventory().selected, stack);
        tick();
    }

    public void setSneaking(boolean sneaking) {
        minecraft.player.setShiftKeyDown(sneaking);
        InputConstants.setKeyDown(340, sneaking);
        tick();
    }

    /** Makes the player an operator (permission level 4) or not. */
    public void setOperator(boolean op) {
        serverPlayer.setPermissionLevel(op ? 4 : 0);
        tick();
    }

    /** Right-clicks the block face with the held item: the client's handling, then the server's. */
    public InteractionResult use(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        InteractionResult clientResult = useOn(minecraft.player, hit);
        minecraft.player.connection.send(sp -> useOn(sp, hit));
        tick();
        return clientResult;
    }

    private static InteractionResult useOn(Player player, BlockHitResult hit) {
        Level level = player.level();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        // Only the main hand is tried. The game skips the block's use when sneaking with either
        // hand holding something, and tries the off hand after the main hand.
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
            if (itemResult.consumesAction()) {
                return InteractionResult.SUCCESS;
            }
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * Presses attack on the block: the attack key's event, then the left click on the client; the server gets the
     * left click unless the client cancelled it.
     */
    public void attack(BlockPos pos) {
        InputEvent.InteractionKeyMappingTriggered key = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0));
        if (!key.isCanceled()) {
            PlayerInteractEvent.LeftClickBlock click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos));
            if (!click.isCanceled()) {
                minecraft.player.connection.send(sp -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(sp, pos)));
            }
        }
        tick();
    }

    /**
     * The player mines the block with a pickaxe: the block is told, it is removed, and it drops what its loot
     * (or its own getDrops) gives when a pickaxe is the right tool for it.
     */
    public void breakBlock(BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        state.getBlock().playerWillDestroy(level, pos, state, serverPlayer);
        level.removeBlock(pos, false);
        // The tool's tier is not checked: any block in the pickaxe tag counts as harvested. The
        // game also needs a high enough tier, as with iron for diamond ore.
        boolean canHarvest = !state.requiresCorrectToolForDrops()
                || pickaxeMineable.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (canHarvest) {
            // TOOL is an empty stack, not a pickaxe, so anything in the loot that read the tool
            // would see no tool. No BlockEvent.BreakEvent is posted first, unlike NeoForge, where
            // a listener can cancel the break.
            LootParams.Builder params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                    .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .withParameter(LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, be)
                    .withParameter(LootContextParams.THIS_ENTITY, serverPlayer);
            for (ItemStack drop : state.getDrops(params)) {
                Block.popResource(level, pos, drop);
            }
        }
        tick();
    }

    /** The pick-block key on the block: the stack the client puts in the hand. */
    public ItemStack pickBlock(BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        return state.getBlock().getCloneItemStack(minecraft.level, pos, state);
    }

    /** Scrolls the mouse wheel: the open screen gets it, or else the game bus's scroll event. */
    public void scroll(double delta) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(mouseX, mouseY, 0, delta);
        } else {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta));
        }
        tick();
    }

    /** Presses and releases a key: the open screen gets it, and the key mappings bound to it count a click. */
    public void pressKey(int keyCode) {
        InputConstants.setKeyDown(keyCode, true);
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(keyCode, 0, 0);
        } else {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        }
        InputConstants.setKeyDown(keyCode, false);
        tick();
    }

    // ---------------------------------------------------------------- the open screen

    public Screen screen() {
        return minecraft.screen;
    }

    /** Clicks the open screen at the point. */
    public void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseClicked(x, y, button);
        }
        if (minecraft.screen != null) {
            minecraft.screen.mouseReleased(x, y, button);
        }
        tick();
    }

    /** Clicks the middle of the first visible widget whose message reads text. */
    public void clickWidget(String text) {
        AbstractWidget widget = findWidget(text);
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    public AbstractWidget findWidget(String text) {
        for (GuiEventListener child : minecraft.screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(text)) {
                return w;
            }
        }
        throw new IllegalStateException("No widget '" + text + "' on " + minecraft.screen + "; it shows " + screenText());
    }

    /** Types the text into the focused widget of the open screen. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            minecraft.screen.charTyped(c, 0);
        }
        tick();
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        tick();
    }
}
