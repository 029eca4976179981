// Stand-in for Fabric Loader launching the game: it applies the mixin configs that the mods list
// with the real Mixin library, through a mixin service of its own and a class loader that passes
// the classes of the mixin targets' packages through Mixin's transformer, then calls each mod's
// main entrypoint.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Launcher {
	private static final ClassLoader PARENT = Launcher.class.getClassLoader();
	private static IMixinTransformer transformer;
	private static ClassLoader gameLoader;

	private Launcher() {
	}

	/**
	 * Launches once per JVM, as Mixin's state is global, and returns the loader of the game's
	 * classes; later calls return the first launch.
	 */
	public static synchronized ClassLoader launch() {
		if (gameLoader != null) {
			return gameLoader;
		}
		MixinBootstrap.init();
		List<JsonObject> mods = FabricLoader.getInstance().getMods();
		for (JsonObject mod : mods) {
			if (mod.has("mixins")) {
				// Each entry is read as a string. Fabric Loader also accepts an object with a
				// config name and an environment here, but getAsString throws on such an object in
				// this stub.
				mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
			}
		}
		// A client with its integrated server: without a side the configs' client lists are skipped.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		try {
			// Without the default phase no mixin is applied.
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			transformer = ((Service) MixinService.getService()).createTransformer();
			gameLoader = new GameClassLoader();
			for (JsonObject mod : mods) {
				JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
				if (entrypoints != null && entrypoints.has("main")) {
					// Only the main entrypoints run. Fabric Loader on a client also runs each
					// mod's client entrypoints, so a mod's client initializer is never called in
					// this stub.
					for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
						((ModInitializer) gameLoader.loadClass(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
					}
				}
			}
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Launch failed", e);
		}
		return gameLoader;
	}

	/** Creates an object of a game class for code outside the game's loader, which must not name it. */
	public static Object create(String className, Object... args) throws ReflectiveOperationException {
		for (Constructor<?> constructor : launch().loadClass(className).getConstructors()) {
			if (constructor.getParameterCount() == args.length) {
				return constructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	/** Calls a public method of a game object by its name. */
	public static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static byte[] readClass(String name) throws ClassNotFoundException {
		try (InputStream in = PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			return in.readAllBytes();
		}
		catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/** Defines the mixin targets' packages itself, with Mixin's changes; the rest is the parent's. */
	private static final class GameClassLoader extends ClassLoader {
		private GameClassLoader() {
			super(PARENT);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only these two package prefixes go through Mixin's transformer, and every other
			// class comes unchanged from the parent loader. Fabric Loader's class loader passes
			// game and mod classes in general through Mixin, so a mixin aimed at a class in
			// another package takes effect there but not here.
			if (!name.startsWith("net.minecraft.client.") && !name.startsWith("com.mojang.blaze3d.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null) {
					byte[] bytes = transformer.transformClassBytes(name, name, readClass(name));
					loaded = defineClass(name, bytes, 0, bytes.length);
				}
				return loaded;
			}
		}
	}

	/** The mixin service, found by Mixin through META-INF/services. */
	public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
		private IMixinTransformer createTransformer() {
			return getInternal(IMixinTransformerFactory.class).createTransformer();
		}

		@Override
		public String getName() {
			return "Launcher";
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public IClassProvider getClassProvider() {
			return this;
		}

		@Override
		public IClassBytecodeProvider getBytecodeProvider() {
			return this;
		}

		@Override
		public ITransformerProvider getTransformerProvider() {
			return null;
		}

		@Override
		public IClassTracker getClassTracker() {
			return null;
		}

		@Override
		public IMixinAuditTrail getAuditTrail() {
			return null;
		}

		@Override
		public Collection<String> getPlatformAgents() {
			return List.of();
		}

		@Override
		public IContainerHandle getPrimaryContainer() {
			return new ContainerHandleVirtual(getName());
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			return PARENT.getResourceAsStream(name);
		}

		@Override
		protected ILogger createLogger(String name) {
			return new LoggerAdapterConsole(name);
		}

		@Override
		public URL[] getClassPath() {
			return new URL[0];
		}

		@Override
		public Class<?> findClass(String name) throws ClassNotFoundException {
			return findClass(name, true);
		}

		@Override
		public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
			return Class.forName(name, initialize, gameLoader != null ? gameLoader : PARENT);
		}

		@Override
		public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
			return findClass(name, initialize);
		}

		@Override
		public ClassNode getClassNode(String name) throws ClassNotFoundException {
			return getClassNode(name, true);
		}

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
			return getClassNode(name, runTransformers, 0);
		}

		@Override
		public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
			ClassNode node = new ClassNode();
			new ClassReader(readClass(name)).accept(node, readerFlags);
			return node;
		}
	}

	/** Mixin's global properties: a plain map. */
	public static final class Properties implements IGlobalPropertyService {
		private final Map<IPropertyKey, Object> values = new HashMap<>();

		private record Key(String name) implements IPropertyKey {
		}

		@Override
		public IPropertyKey resolveKey(String name) {
			return new Key(name);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(IPropertyKey key) {
			return (T) values.get(key);
		}

		@Override
		public void setProperty(IPropertyKey key, Object value) {
			values.put(key, value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProperty(IPropertyKey key, T defaultValue) {
			return (T) values.getOrDefault(key, defaultValue);
		}

		@Override
		public String getPropertyString(IPropertyKey key, String defaultValue) {
			Object value = values.get(key);
			return value != null ? value.toString() : defaultValue;
		}
	}
}
