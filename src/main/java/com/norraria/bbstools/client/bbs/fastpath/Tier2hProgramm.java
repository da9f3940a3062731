package com.norraria.bbstools.client.bbs.fastpath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight compiled-shader accessor for {@link Tier2hInstancedDraw}.
 *
 * <p>Lazy-compiles the program on first use. Once compiled we expose its
 * GL program id and cached uniform locations so the hot path doesn't need to
 * call {@link GL20C#glGetUniformLocation(int, String)} every frame.
 *
 * <p>If compile or link fails the program id stays 0 and the failure is
 * logged; any throwable from the GL calls is caught in {@link #nummer()}.
 */
final class Tier2hProgramm {
	private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2h");

	/** GL program id. 0 = not compiled (or compile/link failed). */
	private static int nummer = 0;

	/** Mat4 ProjMat uniform location. */
	static int uProjMat = -1;
	/** Mat4 ModelViewMat uniform location. */
	static int uModelViewMat = -1;
	/** Sampler0 texture slot uniform. */
	static int uSampler0 = -1;
	/** BoneTex texture slot uniform. */
	static int uBoneTex = -1;
	/** UseLightmap flag uniform. */
	static int uUseLightmap = -1;
	/** UseVAT flag uniform. */
	static int uUseVAT = -1;

	/** nummer() returns GL program id or 0 if compile/link failed. */
	static int nummer() {
		// A failed compile leaves nummer at 0, so every later call compiles again and logs the
		// error again.
		if (nummer == 0) {
			try {
				uebersetzen();
			} catch (Throwable t) {
				LOG.error("[tier2h] Programm liess sich nicht uebersetzen", t);
			}
		}
		return nummer;
	}

	private static void uebersetzen() {
		// A leading slash makes these paths absolute on the classpath. A missing or unreadable
		// resource comes back as null and is reported below.
		String vshSrc = loadResource("/assets/bbstools/pinwheel/shaders/program/tier2h_crowd.vsh");
		String fshSrc = loadResource("/assets/bbstools/pinwheel/shaders/program/tier2h_crowd.fsh");

		if (vshSrc == null || fshSrc == null) {
			LOG.error("[tier2h] shader sources missing");
			return;
		}

		int vsh = compileShader(GL20C.GL_VERTEX_SHADER, vshSrc);
		int fsh = compileShader(GL20C.GL_FRAGMENT_SHADER, fshSrc);

		// If only one stage compiled, delete it here so no shader object is left behind before
		// returning with nummer still 0.
		if (vsh == 0 || fsh == 0) {
			if (vsh != 0) GL20C.glDeleteShader(vsh);
			if (fsh != 0) GL20C.glDeleteShader(fsh);
			return;
		}

		int prog = GL20C.glCreateProgram();
		GL20C.glAttachShader(prog, vsh);
		GL20C.glAttachShader(prog, fsh);
		GL20C.glLinkProgram(prog);

		// Shaders are no longer needed after link.
		GL20C.glDetachShader(prog, vsh);
		GL20C.glDetachShader(prog, fsh);
		GL20C.glDeleteShader(vsh);
		GL20C.glDeleteShader(fsh);

		// The link status is read after the shaders are deleted. That is allowed because a linked
		// program keeps its executable once its shaders are gone.
		int linked = GL20C.glGetProgrami(prog, GL20C.GL_LINK_STATUS);
		if (linked == 0) {
			String log = GL20C.glGetProgramInfoLog(prog);
			LOG.error("[tier2h] shader link failed: {}", log);
			GL20C.glDeleteProgram(prog);
			return;
		}

		// Cache uniform locations once.
		uProjMat = GL20C.glGetUniformLocation(prog, "ProjMat");
		uModelViewMat = GL20C.glGetUniformLocation(prog, "ModelViewMat");
		uSampler0 = GL20C.glGetUniformLocation(prog, "Sampler0");
		uBoneTex = GL20C.glGetUniformLocation(prog, "BoneTex");
		uUseLightmap = GL20C.glGetUniformLocation(prog, "UseLightmap");
		uUseVAT = GL20C.glGetUniformLocation(prog, "UseVAT");

		// nummer is assigned only after all uniform locations are cached, so a nonzero id always
		// comes with its locations. A uniform the shader lacks or drops stays at -1.
		nummer = prog;
		LOG.info("[tier2h] program compiled prog={} uniforms(Proj={}, MV={}, S0={}, BoneTex={}, UseLight={}, UseVAT={})",
			prog, uProjMat, uModelViewMat, uSampler0, uBoneTex, uUseLightmap, uUseVAT);
	}

	private static int compileShader(int kind, String src) {
		int sh = GL20C.glCreateShader(kind);
		GL20C.glShaderSource(sh, src);
		GL20C.glCompileShader(sh);

		int status = GL20C.glGetShaderi(sh, GL20C.GL_COMPILE_STATUS);
		// Status 0 means GL_FALSE. The shader is deleted here, so the caller only ever sees 0 or a
		// compiled shader.
		if (status == 0) {
			String log = GL20C.glGetShaderInfoLog(sh);
			LOG.error("[tier2h] shader compile failed (type={}): {}", kind, log);
			GL20C.glDeleteShader(sh);
			return 0;
		}

		return sh;
	}

	private static String loadResource(String path) {
		try (InputStream in = Tier2hInstancedDraw.class.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}

			// The whole source is decoded as UTF-8. Any read error is caught and turned into null,
			// the same result as a missing resource.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			return null;
		}
	}
}
