package com.norraria.bbstools.client.campreview;

import com.norraria.bbstools.clip.BBSToolsAddCameraClip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.WorldFilmController;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.utils.clips.Clip;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each client tick, this class republishes the enabled Add Camera clips under the cursor with a
 * resolved pose. It uses the playback tick if there is one, otherwise the film editor cursor.
 */
public final class ActiveCameraClipRegistry {
	private static final Logger LOG =
		LoggerFactory.getLogger("bbstools/cam-preview/active-clip");

	private ActiveCameraClipRegistry() {}

	public static final class Active {
		public final UUID id;
		public final BBSToolsAddCameraClip clip;
		/**
		 * Pose layout: x, y, z, yaw, pitch, with angles in degrees.
		 */
		public final double[] pose = new double[5];
		public boolean poseValid;

		Active(UUID id, BBSToolsAddCameraClip clip) {
			this.id = id;
			this.clip = clip;
		}
	}

	/**
	 * Always replaced by a fresh list and never modified here once published, so snapshot()
	 * readers see a complete list.
	 */
	private static volatile List<Active> currentActive = Collections.emptyList();
	/**
	 * Gives each clip instance the same UUID on every tick, so per-clip state keyed by UUID
	 * survives rescans. Weak keys let unreferenced clips drop out.
	 */
	private static final WeakHashMap<BBSToolsAddCameraClip, UUID> CLIP_IDS = new WeakHashMap<>();

	/**
	 * Returns the published list itself, not a copy; it is empty when nothing is active.
	 */
	public static List<Active> snapshot() {
		return currentActive;
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
		LOG.info("Active-camera-clip registry ready (Phase 11)");
	}

	/* Throttled diagnostics — log only when the state changes.
	 * 1=playback, 2=no playback and no film panel, 3=edit panel,
	 * 4=no film or camera timeline, 5=no clips at cursor,
	 * 6=no enabled Add Camera clip, 7=active. */
	private static int lastDiagState = -1;

	/**
	 * Any failure is only logged at debug level and leaves the last published list in place.
	 */
	private static void tick() {
		try {
			int state = 0;
			String note = "";
			/* Try playback controller first; fall back to the
			 * Film editor panel's cursor when no playback is
			 * active. */
			BaseFilmController playback = currentController();
			Film film;
			int tick;
			WorldFilmController worldCtl = null;
			if (playback instanceof WorldFilmController world) {
				film = world.film;
				// Negative controller ticks clamp to 0.
				tick = Math.max(0, world.getTick());
				worldCtl = world;
				state = 1; note = "playback@tick=" + tick;
			} else {
				UIFilmPanel panel = findEditedFilmPanel();
				if (panel == null) {
					state = 2; note = "no playback + no UIFilmPanel found";
					diagOnce(state, note);
					// Each early exit publishes an empty list, so clips from an earlier tick stop
					// counting as active.
					if (!currentActive.isEmpty()) currentActive = Collections.emptyList();
					return;
				}
				film = panel.getData();
				tick = Math.max(0, panel.getCursor());
				state = 3; note = "edit-mode panel@tick=" + tick;
			}
			if (film == null || film.camera == null) {
				state = 4; note = "film null or no camera timeline (film=" + (film == null ? "null" : "ok") + ")";
				diagOnce(state, note);
				if (!currentActive.isEmpty()) currentActive = Collections.emptyList();
				return;
			}

			/* Camera timeline at the cursor position. */
			List<Clip> clipsNow = film.camera.getClips(tick);
			if (clipsNow == null || clipsNow.isEmpty()) {
				state = 5; note = "no clips at tick=" + tick + " on camera timeline (total clips on cam track=" + film.camera.get().size() + ")";
				diagOnce(state, note);
				if (!currentActive.isEmpty()) currentActive = Collections.emptyList();
				return;
			}

			/* Diagnostic peek at clip types. */
			int addCameraCount = 0;
			StringBuilder types = new StringBuilder();
			// Counting here feeds only the diagnostic note; next is built separately.
			for (Clip c : clipsNow) {
				if (types.length() > 0) types.append(",");
				types.append(c.getClass().getSimpleName());
				if (c instanceof BBSToolsAddCameraClip) addCameraCount++;
			}

			List<Active> next = new ArrayList<>(clipsNow.size());
			for (Clip c : clipsNow) {
				// Disabled clips are skipped entirely.
				if (c instanceof BBSToolsAddCameraClip b && b.enabled.get()) {
					UUID id = CLIP_IDS.computeIfAbsent(b, k -> UUID.randomUUID());
					Active a = new Active(id, b);
					resolvePose(a, worldCtl, film, tick);
					next.add(a);
				}
			}
			currentActive = next;
			state = next.isEmpty() ? 6 : 7;
			note = "tick=" + tick + " clipsAtCursor=" + clipsNow.size() + " types=[" + types + "] addCameraCount=" + addCameraCount + " active=" + next.size();
			diagOnce(state, note);
		} catch (Throwable t) {
			LOG.debug("active-clip tick failed: {}", t.toString());
		}
	}

	private static void diagOnce(int state, String note) {
		// Logs only when the state number changes; a new note within the same state is not logged.
		if (state == lastDiagState) return;
		lastDiagState = state;
		LOG.info("[diag] state={} {}", state, note);
	}

	/* In non-playback (Film editor) mode, walk the GUI tree from
	 * the current screen to find the open UIFilmPanel. The panel
	 * exposes getData() (Film) and getCursor() (int, in ticks). */
	private static UIFilmPanel findEditedFilmPanel() {
		try {
			Minecraft mc = Minecraft.getInstance();
			if (mc == null) return null;
			if (!(mc.gui.screen() instanceof UIScreen uiScreen)) return null;
			UIBaseMenu menu = uiScreen.getMenu();
			if (menu == null) return null;
			UIBaseMenu.UIRootElement root = menu.getRoot();
			if (root == null) return null;
			List<UIFilmPanel> panels = root.getChildren(UIFilmPanel.class);
			if (panels == null || panels.isEmpty()) return null;
			// If several panels are open, only the first is used.
			return panels.get(0);
		} catch (Throwable t) {
			return null;
		}
	}

	/* Resolve the camera pose from the clip's selector (live entity
	 * or replay keyframes) plus the offset distance and angle; the
	 * camera orbits the target and looks back at it. Without a
	 * target, offset and angle are used as the pose directly. */
	private static void resolvePose(Active a, WorldFilmController world, Film film, int tick) {
		try {
			int selectorIdx = a.clip.selector.get().intValue();
			IEntity target = null;
			if (world != null) {
				try {
					// A failed lookup leaves target null, and the replay keyframes are used
					// instead.
					target = world.getEntities().get(selectorIdx);
				} catch (Throwable ignored) {}
			}
			double tx, ty, tz;
			boolean haveTarget = false;
			if (target != null) {
				tx = target.getX();
				ty = target.getY();
				tz = target.getZ();
				haveTarget = true;
			} else {
				/* Fallback path for editor / non-running controllers:
				 * sample the target replay's keyframes (film.replays)
				 * so the preview can still position the camera
				 * relative to the actor in the absence of a live
				 * IEntity. */
				try {
					// A negative or out-of-range selector, or a missing film.replays, leaves no
					// target.
					if (film.replays != null && selectorIdx >= 0 && selectorIdx < film.replays.getList().size()) {
						Replay r = film.replays.getList().get(selectorIdx);
						if (r != null) {
							tx = r.keyframes.x.interpolate(tick).doubleValue();
							ty = r.keyframes.y.interpolate(tick).doubleValue();
							tz = r.keyframes.z.interpolate(tick).doubleValue();
							haveTarget = true;
						} else { tx = 0; ty = 0; tz = 0; }
					} else {
						tx = 0; ty = 0; tz = 0;
					}
				} catch (Throwable ignored) {
					tx = 0; ty = 0; tz = 0;
				}
			}
			// Without a target, offset is the absolute camera position, and angle y/x are used
			// directly as yaw/pitch.
			if (!haveTarget) {
				a.pose[0] = a.clip.offset.get().x;
				a.pose[1] = a.clip.offset.get().y;
				a.pose[2] = a.clip.offset.get().z;
				a.pose[3] = (float) a.clip.angle.get().y;
				a.pose[4] = (float) a.clip.angle.get().x;
				a.poseValid = true;
				return;
			}

			double offX = a.clip.offset.get().x;
			double offY = a.clip.offset.get().y;
			double offZ = a.clip.offset.get().z;
			// Only the length of offset is used; angle sets the direction. Example: offset (3,0,4)
			// gives distance 5.
			double distance = Math.sqrt(offX * offX + offY * offY + offZ * offZ);

			/* Near-zero offset falls back to a default orbit distance. */
			if (distance < 0.01D) {
				distance = 3.0D;
			}
			double yawRad = Math.toRadians(a.clip.angle.get().y);
			double pitchRad = Math.toRadians(a.clip.angle.get().x);
			// Example: yaw 90, pitch 0, distance 5 puts the camera 5 blocks along +X from the
			// target.
			double dHoriz = distance * Math.cos(pitchRad);
			double camX = tx + dHoriz * Math.sin(yawRad);
			double camY = ty + distance * Math.sin(pitchRad);
			double camZ = tz + dHoriz * Math.cos(yawRad);
			/* Look-at the target position. */
			double dx = tx - camX;
			double dy = ty - camY;
			double dz = tz - camZ;
			double distHoriz = Math.sqrt(dx * dx + dz * dz);
			// The look-back angles repeat the orbit angles. Example: pitch 30 at distance 5 places
			// the camera 2.5 above and 4.33 out, giving pitchBase atan2(2.5, 4.33) = 30, looking
			// down.
			double yawBase = Math.toDegrees(Math.atan2(-dx, dz));
			double pitchBase = Math.toDegrees(Math.atan2(-dy, distHoriz));

			a.pose[0] = camX;
			a.pose[1] = camY;
			a.pose[2] = camZ;
			a.pose[3] = yawBase;
			a.pose[4] = pitchBase;
			a.poseValid = true;
		} catch (Throwable t) {
			// Readers must check poseValid before using pose.
			a.poseValid = false;
		}
	}

	private static BaseFilmController currentController() {
		try {
			List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
			if (ctls == null || ctls.isEmpty()) return null;
			// The last controller in the list is taken as the current playback.
			return ctls.get(ctls.size() - 1);
		} catch (Throwable t) {
			return null;
		}
	}
}
