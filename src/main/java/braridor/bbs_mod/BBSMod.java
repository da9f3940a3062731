/*
 * Sets up the shared side of the editor when Fabric initializes it. It creates the bbs folder tree
 * under the game's config directory and registers the assets folder with the asset provider. It
 * then builds the action and film managers and three keyed factories: forms, camera clips and
 * action clips. Finally it hooks the action manager into the end of every server tick and sends a
 * handshake to each joining player. All of this is held in static fields, and the getters return
 * them as they are, so none of them holds a value until onInitialize has run.
 */
package braridor.bbs_mod;

import java.io.File;

import braridor.bbs_mod.actions.ActionManager;
import braridor.bbs_mod.actions.types.AttackActionClip;
import braridor.bbs_mod.actions.types.blocks.BreakBlockActionClip;
import braridor.bbs_mod.actions.types.blocks.InteractBlockActionClip;
import braridor.bbs_mod.actions.types.blocks.PlaceBlockActionClip;
import braridor.bbs_mod.actions.types.chat.CommandActionClip;
import braridor.bbs_mod.actions.types.item.ItemDropActionClip;
import braridor.bbs_mod.actions.types.item.UseBlockItemActionClip;
import braridor.bbs_mod.actions.types.item.UseItemActionClip;
import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.camera.clips.misc.FilterClip;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.events.EventBus;
import braridor.bbs_mod.film.FilmManager;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.forms.forms.MobForm;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.forms.VanillaParticleForm;
import braridor.bbs_mod.network.ServerNetwork;
import braridor.bbs_mod.resources.AssetProvider;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.factory.MapFactory;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start des Editors auf der gemeinsamen Seite: Ordner, Clip-Fabriken, Aktionen und Ereignisbus.
 */
public class BBSMod implements ModInitializer
{
    /**
     * Serves as the namespace of the actor entity id, the name of the config subfolder and the
     * logger name.
     */
    public static final String MOD_ID = "bbs";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * A single bus for the whole game; BBSModClient.reloadLanguage posts a RegisterL10nEvent on it
     * so that add-ons can add their own strings.
     */
    public static final EventBus events = new EventBus();

    /**
     * Registration happens in the static initializer, so it runs when the class is first loaded,
     * before onInitialize; the actor is 0.6 wide and 1.8 high, in the MISC category.
     */
    public static final EntityType<ActorEntity> ACTOR_ENTITY = Registry.register(BuiltInRegistries.ENTITY_TYPE,
        Identifier.fromNamespaceAndPath(MOD_ID, "actor"),
        EntityType.Builder.of(ActorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build());

    /**
     * Only onInitialize assigns this field and the ones below it; until then the getters return
     * null.
     */
    private static File settingsFolder;
    private static File assetsFolder;
    private static AssetProvider provider;
    private static ActionManager actions;
    private static FilmManager films;
    private static MapFactory<Form, Void> forms;

    private static MapFactory<Clip, ClipFactoryData> factoryCameraClips;
    private static MapFactory<Clip, ClipFactoryData> factoryActionClips;

    public static MapFactory<Clip, ClipFactoryData> getFactoryCameraClips()
    {
        return factoryCameraClips;
    }

    public static MapFactory<Clip, ClipFactoryData> getFactoryActionClips()
    {
        return factoryActionClips;
    }

    public static FilmManager getFilms()
    {
        return films;
    }

    public static MapFactory<Form, Void> getForms()
    {
        return forms;
    }

    public static ActionManager getActions()
    {
        return actions;
    }

    public static AssetProvider getProvider()
    {
        return provider;
    }

    public static File getAssetsFolder()
    {
        return assetsFolder;
    }

    /**
     * Resolves against the assets folder; for example, "audio" gives <config>/bbs/assets/audio,
     * which is the path getAudioFolder returns.
     */
    public static File getAssetsPath(String path)
    {
        return new File(assetsFolder, path);
    }

    public static File getAudioFolder()
    {
        return getAssetsPath("audio");
    }

    /**
     * BBSSettings.register passes "bbs.json" here, which gives <config>/bbs/settings/bbs.json.
     */
    public static File getSettingsPath(String path)
    {
        return new File(settingsFolder, path);
    }

    @Override
    public void onInitialize()
    {
        // Every folder below sits under this root, which is <config dir>/bbs.
        File root = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID).toFile();

        settingsFolder = new File(root, "settings");
        assetsFolder = new File(root, "assets");
        // Creating the audio folder also creates the assets folder, which is its parent, so no
        // separate mkdirs call is needed for assets.
        settingsFolder.mkdirs();
        getAudioFolder().mkdirs();

        provider = new AssetProvider();
        provider.register("assets", assetsFolder);
        actions = new ActionManager();
        // The films folder is handed over as a supplier, so it is resolved only when the film
        // manager asks for it, and it is not created here.
        films = new FilmManager(() -> new File(root, "films"));

        // Forms carry no factory data (Void), so each entry registers null.
        forms = new MapFactory<Form, Void>()
            .register(Link.bbs("model"), ModelForm.class, null)
            .register(Link.bbs("vanilla_particles"), VanillaParticleForm.class, null)
            .register(Link.bbs("label"), LabelForm.class, null)
            .register(Link.bbs("light"), LightForm.class, null)
            .register(Link.bbs("mob"), MobForm.class, null);

        // Each clip type is keyed by its bbs link and paired with the icon and color that go with
        // its ClipFactoryData.
        factoryCameraClips = new MapFactory<Clip, ClipFactoryData>()
            .register(Link.bbs("tracker"), TrackerClip.class, new ClipFactoryData(Icons.CAMERA, 0x4CAF50))
            .register(Link.bbs("audio"), AudioClip.class, new ClipFactoryData(Icons.SAVED, 0xFFB300))
            .register(Link.bbs("filter"), FilterClip.class, new ClipFactoryData(Icons.FILTER, 0x9C27B0));

        factoryActionClips = new MapFactory<Clip, ClipFactoryData>()
            .register(Link.bbs("chat_command"), CommandActionClip.class, new ClipFactoryData(Icons.EDIT, 0x607D8B))
            .register(Link.bbs("place_block"), PlaceBlockActionClip.class, new ClipFactoryData(Icons.BLOCK, 0x795548))
            .register(Link.bbs("interact_block"), InteractBlockActionClip.class, new ClipFactoryData(Icons.POINTER, 0x8BC34A))
            .register(Link.bbs("break_block"), BreakBlockActionClip.class, new ClipFactoryData(Icons.REMOVE, 0xF44336))
            .register(Link.bbs("use_item"), UseItemActionClip.class, new ClipFactoryData(Icons.MATERIAL, 0xFFC107))
            .register(Link.bbs("use_block_item"), UseBlockItemActionClip.class, new ClipFactoryData(Icons.MATERIAL, 0xFF9800))
            .register(Link.bbs("drop_item"), ItemDropActionClip.class, new ClipFactoryData(Icons.MOVE_TO, 0x03A9F4))
            .register(Link.bbs("attack"), AttackActionClip.class, new ClipFactoryData(Icons.BULLET, 0xE91E63));

        // The lambda reads the static actions field each time it fires, so it uses the manager
        // built above.
        ServerTickEvents.END_SERVER_TICK.register((server) -> actions.tick(server));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> ServerNetwork.sendHandshake(handler.player));

        // With the registrations above, this logs 3 camera clip types and 8 action clip types.
        LOGGER.info("BBS initialized: {} camera and {} action clip types", factoryCameraClips.getKeys().size(), factoryActionClips.getKeys().size());
    }
}
