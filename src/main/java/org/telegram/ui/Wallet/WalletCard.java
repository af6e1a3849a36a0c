/*
 * Renders a tilting wallet card onto a Canvas in a fixed 336×205 design space. The constructor
 * loads shared textures from assets into static arrays once per process. It also builds
 * sweep-gradient lookup tables, samples the rounded outline, lays out sparkles and applies the
 * initial icon set. setTilt stores light, half-vector and rotation state, and updateMesh stores
 * the projected, depth-sorted outline. The draw methods read that state, so both should run before
 * drawing. Icon sets are decoded on the assetLoader queue, kept in a two-entry LRU cache keyed by
 * drawable id, and applied on the UI thread only if still requested.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import graphics.ColorMath;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;

// Draws the 2D wallet card: tinted face layers, projected edge, rim strokes,
// sparkles and the animated icon badge.
final class WalletCard {
	/**
	 * Lets preload post its warm-up construction only on the first call; later calls see true and
	 * return at once.
	 */
	private static final AtomicBoolean loadStarted = new AtomicBoolean();
	/**
	 * Set at the end of the constructor, so isCached reports false until at least one instance has
	 * fully finished building.
	 */
	private static volatile boolean assetsLoaded;
	/**
	 * Background queue shared by preload and setFace for asset decoding, keeping texture loading
	 * off the drawing thread.
	 */
	static final DispatchQueue assetLoader = new DispatchQueue("walletCardAssets", true, 10);
	/**
	 * An entry stays null when its asset fails to open or decode. Every use either goes through
	 * drawLayer, which skips null bitmaps, or checks for null before building a shader.
	 */
	private static Bitmap[] cardTextures; // light, dark, groove, groove, brush, brush, grain
	/**
	 * Index 1 is drawn for a side whose palette is inverted, and index 0 otherwise. Layers that
	 * failed to decode stay null and are skipped in drawFace.
	 */
	private static Bitmap[][] faceTextures; // variant, layer 0–7
	/**
	 * Returned unchanged by buildFacePalette for non-inverted sides. Entry 0 fills the face
	 * background and entries 1 to 8 tint the eight face layers.
	 */
	private static final int[] defaultPalette = {
			0xff006edb, 0xff0072df, 0xff0076e3, 0xff007ae6,
			0xff007ee8, 0xff0081ed, 0xff0084f1, 0xff0087f4, 0xff008af5
	};

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint glowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final SweepGradient glossGradient;
	private final SweepGradient sheenGradient;
	private final SweepGradient rimGradient;
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	/**
	 * Full card in design units. The constants 168 and 102.5 used throughout are its centre.
	 */
	private final RectF cardRect = new RectF(0, 0, 336, 205);
	/**
	 * The 48×36 icon badge, placed bleed units in from the right edge. For example, bleed 46 gives
	 * left 242 and right 290.
	 */
	private final RectF cardBounds;
	/**
	 * A 420×420 square centred on the card centre. The card diagonal is about 393.6, so the face
	 * still covers the card when drawFace rotates it by any lightAngle.
	 */
	private final RectF tempRect = new RectF(), bleedRect = new RectF(-42, -107.5f, 378, 312.5f);
	/**
	 * 76 outline samples (19 per corner × 4) stored as x,y pairs, so each array holds 152 floats.
	 * edgePoints are fractions of card width and height, and edgeNormals are the matching unit
	 * outward normals.
	 */
	private final float[] edgePoints = new float[19 * 4 * 2], edgeNormals = new float[19 * 4 * 2];
	/**
	 * Screen-space outlines written by updateMesh. Which projection lands in which array swaps
	 * with frontFacing, so front always means the face currently turned toward the viewer.
	 */
	private final float[] backEdgePoints = new float[19 * 4 * 2], frontEdgePoints = new float[19 * 4 * 2];
	/**
	 * One value per outline point, written by projectStereoPoints. It is averaged into segment
	 * depths.
	 */
	private final float[] edgeAngles = new float[19 * 4];
	/**
	 * Depth of segment i, averaged from points i and i+1, with the last segment wrapping back to
	 * point 0.
	 */
	private final float[] edgeDepths = new float[19 * 4];
	/**
	 * Segment draw order, rebuilt by updateMesh so that segments with larger edgeDepths come first
	 * and later ones paint over them.
	 */
	private final int[] sortedEdgeIndex = new int[19 * 4];
	private final Path gridPath = new Path(), clipPath = new Path(), sparklePath = new Path(), holePath = new Path();
	private final Shader[] grainShaders = new Shader[2];
	/**
	 * Per-side tints from computeEdgeTint. They are recomputed only when that side's colours or
	 * inversion change.
	 */
	private final int[] faceTints = new int[2];
	private final Shader[] sheenShaders = new Shader[2];
	private final SweepGradient[] sheenGradients = new SweepGradient[2];
	/**
	 * These per-side caches are rebuilt together in drawFace only when the side's two source
	 * colours or its inversion flag differ from the last values.
	 */
	private final boolean[] faceInverted = new boolean[2];
	private final int[][] faceColors = new int[2][];
	private final PorterDuffColorFilter[][] faceFilters = new PorterDuffColorFilter[2][8];
	private final int[] lastColorsA = new int[]{0, 0}, lastColorsB = new int[]{0, 0};
	/**
	 * Normals always have a positive z, because the xz offset is at most 0.5 before normalising.
	 */
	private final float[][] sparkles = new float[22][6]; // x, y, radius, normal xyz
	/**
	 * 65 samples, so the first and last entries both sit at angle 0 and the sweep closes without a
	 * seam.
	 */
	private final int[] highlightColors = new int[65];
	private final Context context;
	private final Runnable onChanged;
	private Bitmap faceBitmap;
	/**
	 * Animation frames copied from cached icon-set slots 1–8 (light) and 9–16 (dark).
	 * drawCardBackground crossfades between neighbouring frames.
	 */
	private final Bitmap[] iconsLight = new Bitmap[8], iconsDark = new Bitmap[8];
	private Shader foilShader;
	private Shader rimShader;
	/**
	 * tintFilter is rebuilt only when lastTintValue changes, and tintFilterCache only when
	 * tintColor changes, so steady frames reuse the same filter objects.
	 */
	private PorterDuffColorFilter tintFilter, tintFilterCache;
	private int lastTintValue, tintColor;
	/**
	 * setTilt writes all of these except scale. lightX/lightY/lightNormalZ form the unit light
	 * vector, halfX/halfY/halfZ the unit half-vector, and rotation and lightAngle are radians.
	 * scale comes from updateMesh and stays 0 until it runs.
	 */
	private float rotation, scale, halfX, halfY, halfZ = 1, lightX, lightY, lightNormalZ = 1, lightAngle, tiltX, tiltY;
	private boolean flipped;
	private boolean tiltApplied;
	/**
	 * faceIndex holds the drawable id of the current icon set. drawFace updates primaryColor and
	 * secondaryColor each frame, and drawRim reads them.
	 */
	private int faceIndex, primaryColor = 0xff2368d5, secondaryColor = 0xff278ff7;
	private SweepGradient innerSheen;

	/**
	 * Loads the shared textures on first use and builds per-instance shaders. It then applies the
	 * initial icon set and a zero tilt. loadIcons throws for any drawable id other than the two
	 * packaged icons.
	 */
	WalletCard(Context context, int initialFace, int bleed, Runnable onChanged) {
		this.onChanged = onChanged;
		this.context = context;
		int n = 4, per = 19;
		// The vertical corner radius comes from RoundRectUtils, while the horizontal radius is
		// fixed at 25.2. Corner centres sit 25.2 in from each side, and 310.8 is 336 − 25.2.
		float radius = RoundRectUtils.getRadiusY(205), w = 336, h = 205;
		// Corners run clockwise in screen space: top-right, bottom-right, bottom-left, top-left.
		// Each corner's 19 samples span its full 90° arc in 5° steps, so the straight sides appear
		// as segments between neighbouring corners. Corner 0, step 0 has angle −90°, normal (0,−1)
		// and point (310.8/336, 0).
		for (int corner = 0, index = 0; corner < n; corner++) {
			float cx = corner < 2 ? 310.8f : 25.2f;
			float cy = corner == 0 || corner == 3 ? radius : h - radius;
			for (int step = 0; step < per; step++, index++) {
				double angle = Math.toRadians(corner * 90 - 90 + step * 5);
				float nx = (float) Math.cos(angle), ny = (float) Math.sin(angle);
				edgePoints[index * 2] = (cx + nx * 25.2f) / w;
				edgePoints[index * 2 + 1] = (cy + radius * ny) / h;
				edgeNormals[index * 2] = nx;
				edgeNormals[index * 2 + 1] = ny;
			}
		}
		// The rim gradient and rim shader later centre on this rectangle, so it must be set before
		// they are built.
		cardBounds = new RectF(w - bleed - 48, 74, w - bleed, 110);
		// Static textures are decoded once per process. Later instances reuse them, and failed
		// entries stay null.
		if (cardTextures == null) {
			String[] files = {"finish_light", "finish_dark", "groove_along", "groove_across", "qr_brush_light", "qr_brush_dark", "grain"};
			cardTextures = new Bitmap[7];
			for (int i = 0; i < 7; i++) {
				try (InputStream in = context.getAssets().open("wallet_card_2d/" + files[i] + ".webp")) {
					cardTextures[i] = BitmapFactory.decodeStream(in);
					if (cardTextures[i] != null) cardTextures[i].prepareToDraw();
				} catch (Exception e) {
					FileLog.e(e);
				}
			}
		}
		if (faceTextures == null) {
			// Decoded into a local array and published only when complete, so a partly filled
			// array is never assigned to faceTextures.
			final var loaded = new Bitmap[2][8];
			for (int variant = 0; variant < 2; variant++) {
				for (int i = 0; i < 8; i++) {
					try (InputStream in = context.getAssets().open("wallet_card_2d/face_" + variant + "_" + i + ".webp")) {
						loaded[variant][i] = BitmapFactory.decodeStream(in);
						if (loaded[variant][i] != null) loaded[variant][i].prepareToDraw();
					} catch (Exception e) {
						FileLog.e(e);
					}
				}
			}
			faceTextures = loaded;
		}
		int specularSteps = 128;
		int[] specular = new int[specularSteps + 1], sheen = new int[specularSteps + 1];
		// 129 samples around the full circle. Specular alpha peaks at 64 where sin θ is 0 and
		// falls to about 5 at 90°, since (1/0.4096 + 1)^−2 ≈ 0.085.
		for (int i = 0; i <= specularSteps; i++) {
			double theta = Math.PI * 2 * i / specularSteps;
			specular[i] = Color.argb(Math.round(specularFalloff(theta) * 64), 255, 255, 255);
			// |cos| of the direction on a 2:1 ellipse. It is 1 at 0°, 0 at 90°, and about 0.894 at
			// 45°, which smoothStep already maps to a full 255 alpha.
			float ellipseRadius = (float) Math.abs(Math.cos(Math.atan2(Math.sin(theta) / 2, Math.cos(theta))));
			sheen[i] = Color.argb(Math.round(255 * smoothStep(0.18f, 0.88f, ellipseRadius)), 255, 255, 255);
		}
		glossGradient = new SweepGradient(168, 102.5f, specular, null);
		sheenGradient = new SweepGradient(168, 102.5f, sheen, null);
		if (cardTextures[6] != null) {
			Shader shader = new BitmapShader(cardTextures[6], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			matrix.setScale(336f / cardTextures[6].getWidth(), 205f / cardTextures[6].getHeight());
			shader.setLocalMatrix(matrix);
			// DST_IN keeps the grain bitmap only where the sheen gradient is opaque, so the foil
			// follows the rotating sheen band.
			foilShader = new ComposeShader(shader, sheenGradient, PorterDuff.Mode.DST_IN);
		}
		// Pass 0 pairs the light finish with the along-groove texture and pass 1 pairs the dark
		// finish with the across-groove texture. Each is built only if its bitmap decoded.
		for (int shaderIndex = 0; shaderIndex < 2; shaderIndex++) {
			if (cardTextures[shaderIndex] != null) {
				Shader shader = new BitmapShader(cardTextures[shaderIndex], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				matrix.setScale(336f / cardTextures[shaderIndex].getWidth(), 205f / cardTextures[shaderIndex].getHeight());
				shader.setLocalMatrix(matrix);
				grainShaders[shaderIndex] = new ComposeShader(shader, sheenGradient, PorterDuff.Mode.DST_IN);
			}
			if (cardTextures[shaderIndex + 2] != null) {
				Shader shader = new BitmapShader(cardTextures[shaderIndex + 2], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				matrix.setScale(336f / cardTextures[shaderIndex + 2].getWidth(), 205f / cardTextures[shaderIndex + 2].getHeight());
				shader.setLocalMatrix(matrix);
				int directionalSampleCount = 128;
				int[] directionalSheen = new int[directionalSampleCount + 1];
				final float lightEdge = (float) Math.cos(1.350884841043611), darkEdge = (float) Math.cos(0.3782477554922111);
				for (int i = 0; i <= directionalSampleCount; i++) {
					double lightAngle = Math.PI * 2 * i / directionalSampleCount;
					float ellipse = (float) Math.abs(Math.cos(Math.atan2(Math.sin(lightAngle) / 2, Math.cos(lightAngle))));
					float edge = smoothStep(lightEdge, darkEdge, ellipse);
					// The squared ellipse value makes pass 0's groove sheen strongest near 0° and
					// 180°. Pass 1 inverts it and is strongest near 90° and 270°, so the two
					// groove directions light on opposite axes.
					float strength = ellipse * ellipse;
					if (shaderIndex != 0) strength = 1 - strength;
					directionalSheen[i] = colorWithAlpha(Color.WHITE, edge * strength);
				}
				sheenGradients[shaderIndex] = new SweepGradient(168, 102.5f, directionalSheen, null);
				sheenShaders[shaderIndex] = new ComposeShader(shader, sheenGradients[shaderIndex], PorterDuff.Mode.DST_IN);
			}
		}
		// SCREEN blending only brightens, so the gloss and sheen passes never darken the face
		// beneath.
		glowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		strokePaint.setStyle(Paint.Style.STROKE);
		// A fixed seed gives every instance the same sparkle layout.
		Random random = new Random(24560118926758988L);
		for (int i = 0; i < sparkles.length; i++) {
			float bestX = 0, bestY = 0, bestPrimaryDistance = -1;
			// Best-candidate sampling. The first sparkle takes one random point, and each later
			// one keeps whichever of 32 candidates lies farthest from its nearest earlier sparkle.
			// For i == 0 the score stays Float.MAX_VALUE, which beats the initial −1.
			for (int candidate = 0; candidate < (i == 0 ? 1 : 32); candidate++) {
				float x = random.nextFloat() * 336, y = random.nextFloat() * 205, minimumScore = Float.MAX_VALUE;
				for (int previous = 0; previous < i; previous++) {
					float primaryDistanceX = Math.abs(x - sparkles[previous][0]);
					float primaryDistanceY = Math.abs(y - sparkles[previous][1]);
					// Distances wrap around the card width and height, so points near opposite
					// edges count as close and the spacing tiles evenly.
					float distanceX = Math.min(primaryDistanceX, 336 - primaryDistanceX);
					float distanceY = Math.min(primaryDistanceY, 205 - primaryDistanceY);
					float score = distanceX * distanceX + distanceY * distanceY;
					minimumScore = Math.min(minimumScore, score);
				}
				if (minimumScore > bestPrimaryDistance) {
					bestPrimaryDistance = minimumScore;
					bestX = x;
					bestY = y;
				}
			}
			sparkles[i][0] = bestX;
			sparkles[i][1] = bestY;
			// Radius ranges from 336/512 ≈ 0.66 up to about 4.6 design units.
			sparkles[i][2] = (1 + random.nextFloat() * 6) * 336 / 512f;
			double yaw = random.nextFloat() * Math.PI * 2;
			float xzLength = 0.05f + random.nextFloat() * 0.45f;
			// Normalises (xz, 1). For example, xzLength 0.5 gives length 1/√1.25 ≈ 0.894,
			// horizontal components 0.447·cos/sin and z 0.894.
			float length = 1f / (float) Math.sqrt(xzLength * xzLength + 1);
			sparkles[i][3] = (float) Math.cos(yaw) * xzLength * length;
			sparkles[i][4] = (float) Math.sin(yaw) * xzLength * length;
			sparkles[i][5] = length;
		}
		final int segments = 64;
		int[] rim = new int[segments + 1];
		for (int i = 0; i <= segments; i++) {
			double directional = Math.abs(Math.cos(Math.PI * 2 * i / segments));
			// Alpha is 1.0 where |cos| is 1, at 0° and 180°, and drops to a 0.12 floor at 90° and
			// 270°.
			rim[i] = colorWithAlpha(Color.WHITE, (float) Math.pow(directional, 8) * 0.88f + 0.12f);
		}
		rimGradient = new SweepGradient(cardBounds.centerX(), cardBounds.centerY(), rim, null);
		if (cardTextures[4] != null) {
			Shader shader = new BitmapShader(cardTextures[4], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			matrix.setScale(cardBounds.width() / cardTextures[4].getWidth(), cardBounds.height() / cardTextures[4].getHeight());
			matrix.postTranslate(cardBounds.left, cardBounds.top);
			shader.setLocalMatrix(matrix);
			// The light brush texture stretched over the badge is masked by the rim gradient. Its
			// local matrix is rotated in setTilt.
			rimShader = new ComposeShader(shader, rimGradient, PorterDuff.Mode.DST_IN);
		}
		applyBitmaps(loadIcons(context, initialFace));
		faceIndex = initialFace;
		// The first setTilt call always runs because tiltApplied starts false, so zero tilt still
		// initialises the light vectors and gradient matrices.
		setTilt(0, 0);
		assetsLoaded = true;
	}

	/**
	 * True only when some instance has finished construction and the id's bitmap set is still in
	 * the two-entry LRU cache.
	 */
	static boolean isCached(int resourceId) {
		return assetsLoaded && iconCache.get(resourceId) != null;
	}

	static void preload(Context context) {
		if (!loadStarted.compareAndSet(false, true)) return;
		// Builds a throwaway instance on the asset queue with the application context, filling the
		// static textures and caching the QR icon set before a visible card needs them.
		assetLoader.postRunnable(() -> new WalletCard(context.getApplicationContext(), R.drawable.walletQrIcon, 46, () -> { }));
	}

	/**
	 * On a cache hit the bitmaps are applied immediately without calling onChanged. On a miss they
	 * load on the asset queue, and onChanged runs once they arrive.
	 */
	void setFace(int resourceId) {
		if (resourceId == faceIndex) return;
		faceIndex = resourceId;
		Bitmap[] cached = iconCache.get(resourceId);
		if (cached != null) {
			applyBitmaps(cached);
			return;
		}
		assetLoader.postRunnable(() -> loadBitmapsAsync(resourceId));
	}

	/**
	 * Takes tilt in degrees. Repeated calls with the same values return early.
	 */
	void setTilt(float x, float y) {
		if (tiltApplied && tiltX == x && tiltY == y) return;
		tiltApplied = true;
		tiltX = x;
		tiltY = y;
		double rx = Math.toRadians(x), ry = Math.toRadians(y);
		// The card normal is (0,0,1) rotated by x and then y.
		float normalX = (float) (Math.cos(rx) * Math.sin(ry));
		float normalY = (float) Math.sin(rx);
		float normalZ = (float) (Math.cos(rx) * Math.cos(ry));
		// The light is a fixed sideways offset mixed with the normal, then normalised. At zero
		// tilt this gives (0.175, 0, 0.83)/0.848 ≈ (0.206, 0, 0.979), and the half-vector becomes
		// ≈ (0.1037, 0, 0.995).
		lightX = (float) (Math.cos(ry) * 0.175 + normalX * 0.83);
		lightY = 0.83f * normalY;
		lightNormalZ = (float) (Math.sin(ry) * -0.175 + normalZ * 0.83);
		float length = (float) Math.sqrt(lightX * lightX + lightY * lightY + lightNormalZ * lightNormalZ);
		lightX /= length;
		lightY /= length;
		lightNormalZ /= length;
		halfX = lightX + normalX;
		halfY = lightY + normalY;
		halfZ = lightNormalZ + normalZ;
		length = (float) Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);
		halfX /= length;
		halfY /= length;
		halfZ /= length;
		lightAngle = (float) Math.toRadians(y * 2 + 1.72 - x * 1.25);
		float primaryHalfX = halfX, primaryHalfY = halfY;
		// This equals halfX at zero tilt, so rotation is exactly 0 there and grows with tilt. Each
		// unit of halfY adds 4 radians.
		float spread = 0.103713065f;
		rotation = (primaryHalfX - spread) * -2 + primaryHalfY * 4f;
		matrix.setRotate((float) Math.toDegrees(rotation), 168, 102.5f);
		glossGradient.setLocalMatrix(matrix);
		sheenGradient.setLocalMatrix(matrix);
		for (Shader shader : sheenGradients) {
			if (shader != null) shader.setLocalMatrix(matrix);
		}
		float cosX = (float) Math.cos(rx), sinX = (float) Math.sin(rx), cosY = (float) Math.cos(ry), sinY = -(float) Math.sin(ry);
		// Expresses the normal in the tilted frame for computeSpecular. At zero tilt this is
		// (0,0,1), computeSpecular returns about 0.41, and activity is about (0.41 − 0.12)/1.8 ≈
		// 0.16.
		float cameraLightX = -cosY * normalX + sinY * normalZ;
		float cameraLightY = -sinX * sinY * normalX - cosX * normalY - sinX * cosY * normalZ;
		float cameraLightZ = sinY * cosX * normalX - sinX * normalY + cosX * cosY * normalZ;
		float primaryReflection = computeSpecular(cameraLightX, cameraLightY, cameraLightZ);
		float activity = clamp01((primaryReflection - 0.12f) / 1.8f);
		float green = lerp(0.25f, 2.2f, activity), reflectedWhite = lerp(0.9f, 1.2f, activity) * 0.35f;
		// Builds a 65-step ring of near-white colours. Three |cos| lobes are summed, scaled by how
		// much the light faces the viewer, tone-mapped with r/(1+r), and used to lift each channel
		// from reflectedWhite toward 1.
		for (int i = 0; i < highlightColors.length; i++) {
			double displacement = Math.abs(Math.cos(i * Math.PI * 2 / 64));
			double wideGloss = green * (0.4 * displacement * displacement + 0.72);
			double secondaryGloss = displacement * 0.65 * displacement;
			double tightGloss = Math.pow(displacement, 22) * 13;
			double radiance = (wideGloss + secondaryGloss + tightGloss) * 6 * (clamp01(lightNormalZ) * 0.35 + 0.65);
			float toneMapped = (float) Math.pow(radiance / (1 + radiance), 0.9545454545454545);
			float negativeColorComponent = lerp(reflectedWhite, 1f, toneMapped);
			highlightColors[i] = Color.rgb(Math.round(0.992f * negativeColorComponent * 255), Math.round(0.996f * negativeColorComponent * 255), Math.round(negativeColorComponent * 255));
		}
		// Rebuilt on every tilt change because the colours depend on activity. It is rotated about
		// the badge centre, as rimGradient is.
		innerSheen = new SweepGradient(cardBounds.centerX(), cardBounds.centerY(), highlightColors, null);
		matrix.setRotate((float) Math.toDegrees(rotation), cardBounds.centerX(), cardBounds.centerY());
		innerSheen.setLocalMatrix(matrix);
		rimGradient.setLocalMatrix(matrix);
	}

	/**
	 * Must run after a size change and before drawEdgeHighlights, which returns early while scale
	 * is 0 and reads the projected arrays and sort order.
	 */
	void updateMesh(CardProjection projection, int width, int height, boolean frontFacing) {
		this.flipped = frontFacing;
		// Swapping the output arrays by frontFacing keeps frontEdgePoints on the side toward the
		// viewer whichever way the card faces.
		projection.projectStereoPoints(width, height, edgePoints, frontFacing ? frontEdgePoints : backEdgePoints, frontFacing ? backEdgePoints : frontEdgePoints, edgeAngles);
		scale = width / 336f;
		for (int i = 0; i < edgeDepths.length; i++) {
			edgeDepths[i] = (edgeAngles[i] + edgeAngles[(i + 1) % edgeAngles.length]) * 0.5f;
			sortedEdgeIndex[i] = i;
		}
		// Insertion sort of the edge segments by descending depth.
		for (int i = 1; i < sortedEdgeIndex.length; i++) {
			int current = sortedEdgeIndex[i];
			int index = i - 1;
			while (index >= 0 && edgeDepths[sortedEdgeIndex[index]] < edgeDepths[current])
				sortedEdgeIndex[index + 1] = sortedEdgeIndex[index--];
			sortedEdgeIndex[index + 1] = current;
		}
	}

	void drawEdgeHighlights(Canvas canvas, float[] values) {
		// Skips drawing when no mesh exists yet or when both tilts are within about 0.57° of flat
		// (sin below 0.01), since then the edge is not visible.
		if (scale == 0 || Math.abs(Math.sin(Math.toRadians(tiltX))) < 0.01f && Math.abs(Math.sin(Math.toRadians(tiltY))) < 0.01f) return;
		int sourceA = StarGiftPalette.pickAccent(0xff088fee, values), sourceB = StarGiftPalette.pickAccent(0xff16abf9, values);
		// With weight 0.825 on A and zero on B, the fill is sourceA darkened. A red of 8, for
		// example, becomes round(6.6) = 7.
		int fill = blendColors(sourceA, sourceB, 0.82500005f, 0, 0);
		// Fill the front outline before drawing the edge quads.
		bitmapPaint.setShader(null);
		bitmapPaint.setAlpha(255);
		bitmapPaint.setColor(fill);
		gridPath.rewind();
		gridPath.moveTo(frontEdgePoints[0], frontEdgePoints[1]);
		for (int i = 1; i < 19 * 4; i++) gridPath.lineTo(frontEdgePoints[i * 2], frontEdgePoints[i * 2 + 1]);
		gridPath.close();
		canvas.drawPath(gridPath, bitmapPaint);
		strokePaint.setShader(null);
		strokePaint.setAlpha(255);
		strokePaint.setStrokeWidth(scale * 0.6f);
		// Quads are drawn in sorted order so nearer segments cover farther ones.
		for (int edge : sortedEdgeIndex) {
			int next = (edge + 1) % (19 * 4);
			int backIndex = edge * 2;
			int backNextIndex = next * 2;
			float normalX = (edgeNormals[backIndex] + edgeNormals[backNextIndex]) * 0.5f;
			float normalY = (edgeNormals[backIndex + 1] + edgeNormals[backNextIndex + 1]) * 0.5f;
			// Adding 0.0144 (0.12²) before the square root normalises the 3D vector (nx, ny,
			// ±0.12). For a side normal (1,0) the inverse length is about 0.993 and z is about
			// 0.119.
			float normalInverseLength = 1f / (float) Math.sqrt(normalX * normalX + normalY * normalY + 0.0144f);
			normalX *= normalInverseLength;
			normalY *= normalInverseLength;
			float normalZ = (flipped ? -0.12f : 0.12f) * normalInverseLength;
			float diffuse = clamp01(lightX * normalX + lightY * normalY + lightNormalZ * normalZ);
			float specular = (float) Math.pow(clamp01(normalX * halfX + normalY * halfY + normalZ * halfZ), 24);
			// Diffuse maps reflection into 0.36–0.74. After the 1.5 weight, sourceA contributes
			// 54–111 % and sourceB a fixed 9 %, plus a lift from specular^24.
			float reflection = 0.38f * diffuse + 0.36f;
			int bright = blendColors(sourceA, sourceB, reflection * 1.5f, 0.06f * 1.5f, 0.1f * specular * 1.5f);
			bitmapPaint.setColor(bright);
			strokePaint.setColor(bright);
			gridPath.rewind();
			gridPath.moveTo(backEdgePoints[backIndex], backEdgePoints[backIndex + 1]);
			gridPath.lineTo(backEdgePoints[backNextIndex], backEdgePoints[backNextIndex + 1]);
			gridPath.lineTo(frontEdgePoints[backNextIndex], frontEdgePoints[backNextIndex + 1]);
			gridPath.lineTo(frontEdgePoints[backIndex], frontEdgePoints[backIndex + 1]);
			gridPath.close();
			// Resets the width because the front-line stroke at the end of the previous iteration
			// changed it to 0.7.
			strokePaint.setStrokeWidth(scale * 0.6f);
			canvas.drawPath(gridPath, bitmapPaint);
			// The quad is also stroked in its fill colour so antialiased neighbouring quads do not
			// show hairline gaps between them.
			canvas.drawPath(gridPath, strokePaint);
			strokePaint.setColor(blendColors(sourceA, sourceB, reflection * 1.5f * 0.75f, 0.045f * 1.5f, 0.1f * specular * 1.5f * 0.75f));
			strokePaint.setStrokeWidth(scale * 0.7f);
			canvas.drawLine(frontEdgePoints[backIndex], frontEdgePoints[backIndex + 1], frontEdgePoints[backNextIndex], frontEdgePoints[backNextIndex + 1], strokePaint);
		}
	}

	/**
	 * Clips everything to the badge's 8-unit rounded rectangle, and restores the canvas on exit.
	 */
	void drawCardBackground(Canvas canvas) {
		int save = canvas.save();
		clipPath.rewind();
		clipPath.addRoundRect(cardBounds, 8, 8, Path.Direction.CW);
		canvas.clipPath(clipPath);
		bitmapPaint.setShader(innerSheen);
		canvas.drawRect(cardBounds, bitmapPaint);
		bitmapPaint.setShader(null);
		drawLayer(canvas, cardTextures[4], cardBounds, 55);
		drawLayer(canvas, cardTextures[5], cardBounds, 95);
		if (rimShader != null) {
			bitmapPaint.setShader(rimShader);
			bitmapPaint.setAlpha(95);
			canvas.drawRect(cardBounds, bitmapPaint);
			bitmapPaint.setShader(null);
			bitmapPaint.setAlpha(255);
		}
		if (faceBitmap != null) {
			double rx = Math.toRadians(tiltX);
			// Exposure rises from 0.35 to 1 as −sin(tiltX) goes from 0.05 to 0.42. The mask alpha
			// therefore ranges from about 70 to 152.
			float exposure = 0.35f + 0.65f * smoothStep(0.05f, 0.42f, -(float) Math.sin(rx));
			// SRC_IN recolours the mask to one solid colour while keeping its alpha shape.
			bitmapPaint.setColorFilter(new PorterDuffColorFilter(0xff24313c, PorterDuff.Mode.SRC_IN));
			drawLayer(canvas, faceBitmap, cardBounds, Math.round(255 * (0.10f + 0.495f * exposure)));
			bitmapPaint.setColorFilter(null);
			// Maps rotation to turns in [0,1) and then to a frame in [0,8). The double modulo
			// handles negative angles: rotation −π/8 gives 7.5, a half-and-half blend of frames 7
			// and 0.
			float frame = (float) ((rotation / (Math.PI * 2) % 1 + 1) % 1 * 8);
			int lowerFrame = (int) frame;
			float fade = frame - lowerFrame;
			for (int layer = 0; layer < 2; layer++) {
				float strength = layer == 0 ? 1 - fade : fade;
				drawLayer(canvas, iconsDark[(lowerFrame + layer) % 8], cardBounds, Math.round(204 * strength));
				drawLayer(canvas, iconsLight[(lowerFrame + layer) % 8], cardBounds, Math.round(248 * strength));
			}
		}
		double sheenAngle = rotation - 0.7;
		float sheenX = (float) Math.cos(sheenAngle), sheenY = (float) Math.sin(sheenAngle);
		// Stroke gradient along the rotating sheen direction, dark on one side and bright on the
		// other.
		strokePaint.setShader(new LinearGradient(cardBounds.centerX() - sheenX * 24, cardBounds.centerY() - sheenY * 18, cardBounds.centerX() + sheenX * 24, cardBounds.centerY() + sheenY * 18, new int[]{0x6c101926, 0x0fffffff, 0xa6ffffff}, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP));
		strokePaint.setStrokeWidth(0.7f);
		tempRect.set(cardBounds);
		// Inset by half the 0.7 stroke width, with corner radius 8 − 0.35, so the whole stroke
		// lies inside the clip.
		tempRect.inset(0.35f, 0.35f);
		canvas.drawRoundRect(tempRect, 7.65f, 7.65f, strokePaint);
		canvas.restoreToCount(save);
	}

	void drawRim(Canvas canvas) {
		double phase = Math.toRadians(tiltY * 3.6 - tiltX * 3.2) - 2.0420352248333655;
		float vectorX = (float) Math.cos(phase);
		float vectorY = (float) Math.sin(phase);
		// Half-length of the gradient is the card's half-extent projected onto the direction: 168
		// for a horizontal vector and 102.5 for a vertical one.
		float tilt = (Math.abs(vectorX) * 336f + Math.abs(vectorY) * 205f) / 2;
		// Three concentric outline strokes, inset 0.3, 0.88 and 1.47. Each corner radius shrinks
		// by the same inset so the rings stay parallel, and outer rings are darker with less white
		// mixed into the glow.
		for (int ring = 0; ring < 3; ring++) {
			float darkness = ring == 0 ? 0.66f : ring == 1 ? 0.80f : 0.92f;
			float starstuff = ring == 0 ? 0.40f : ring == 1 ? 0.24f : 0.10f;
			int darkColor = Color.rgb(Math.round(Color.red(primaryColor) * darkness), Math.round(Color.green(primaryColor) * darkness), Math.round(Color.blue(primaryColor) * darkness));
			int materialColor = ColorMath.blend(primaryColor, secondaryColor, 0.45f);
			int glowColor = ColorMath.blend(secondaryColor, Color.WHITE, starstuff);
			float centerX = 168, centerY = 102.5f;
			strokePaint.setShader(new LinearGradient(centerX - vectorX * tilt, centerY - vectorY * tilt, centerX + vectorX * tilt, centerY + vectorY * tilt, new int[]{darkColor, darkColor, materialColor, glowColor, glowColor}, new float[]{0, 0.32f, 0.53f, 0.76f, 1}, Shader.TileMode.CLAMP));
			float radius = ring == 0 ? 0.3f : ring == 1 ? 0.88f : 1.47f;
			strokePaint.setStrokeWidth(ring == 0 ? 0.6f : ring == 1 ? 1f : 0.43f);
			tempRect.set(radius, radius, 336 - radius, 205 - radius);
			canvas.drawRoundRect(tempRect, 25.2f - radius, 25.2f - radius, strokePaint);
		}
		float tiltDelta = (float) Math.sin(Math.toRadians(tiltY));
		// Positive tiltY lights the right end and negative tiltY the left. Each reaches full
		// strength once |sin(tiltY)| is 1/1.7 ≈ 0.59, about 36°.
		float leftBoost = clamp01(-tiltDelta * 1.7f), rightBoost = clamp01(tiltDelta * 1.7f);
		int highlightColor = ColorMath.blend(secondaryColor, Color.WHITE, 0.38f);
		strokePaint.setShader(new LinearGradient(0, 102.5f, 336, 102.5f, new int[]{colorWithAlpha(highlightColor, 0.80f * leftBoost), colorWithAlpha(highlightColor, 0.38f * leftBoost), colorWithAlpha(highlightColor, 0), colorWithAlpha(highlightColor, 0), colorWithAlpha(highlightColor, 0.38f * rightBoost), colorWithAlpha(highlightColor, 0.80f * rightBoost)}, new float[]{0, 0.15f, 0.34f, 0.66f, 0.85f, 1}, Shader.TileMode.CLAMP));
		strokePaint.setStrokeWidth(1.05f);
		// Inset 0.95 with corner radius 25.2 − 0.95 keeps this highlight centred on the middle
		// ring.
		tempRect.set(0.95f, 0.95f, 335.05f, 204.05f);
		canvas.drawRoundRect(tempRect, 24.25f, 24.25f, strokePaint);
		strokePaint.setShader(null);
	}

	/**
	 * farEdge additionally drops sparkles whose extent overlaps the x range 298–328.
	 */
	void drawSparkles(Canvas canvas, boolean farEdge) {
		bitmapPaint.setShader(null);
		bitmapPaint.setColor(Color.WHITE);
		for (float[] sparkle : sparkles) {
			// Sparkles centred inside the badge are never drawn.
			if (cardBounds.contains(sparkle[0], sparkle[1])) continue;
			if (farEdge && sparkle[0] + sparkle[2] >= 298 && sparkle[0] - sparkle[2] <= 328) continue;
			double angle = Math.atan2(sparkle[1] - 102.5f, sparkle[0] - 168);
			float alignedAlpha = smoothStep(0.25f, 0.85f, cosPower(angle - lightAngle));
			float rotatingTwinkle = smoothStep(0.12f, 0.85f, specularFalloff(angle - rotation));
			float visibility = Math.max(0f, sparkle[3] * lightX + sparkle[4] * lightY + sparkle[5] * lightNormalZ);
			float microDetail = (float) Math.pow(Math.max(0f, sparkle[3] * halfX + sparkle[4] * halfY + sparkle[5] * halfZ), 10);
			// Even with no light alignment a sparkle keeps 16 % of its alpha. Full alignment of
			// its normal with both light and half vectors gives 96 %.
			float specularVisibility = lerp(0.16f, 0.96f, visibility * microDetail);
			// Combines the two terms as 1 − (1−a)(1−b), so either one alone can make a sparkle
			// fully visible.
			float alpha = 1 - (1 - alignedAlpha) * (1 - rotatingTwinkle);
			bitmapPaint.setAlpha(Math.round(255 * alpha * specularVisibility));
			// Traces a four-pointed star with tips sx from the centre and diagonal waists at 15 %
			// of sx.
			float xx = sparkle[0], yy = sparkle[1], sx = sparkle[2], neckWidth = sx * 0.15f;
			sparklePath.rewind();
			sparklePath.moveTo(xx - sx, yy);
			sparklePath.lineTo(xx - neckWidth, yy - neckWidth);
			sparklePath.lineTo(xx, yy - sx);
			sparklePath.lineTo(xx + neckWidth, yy - neckWidth);
			sparklePath.lineTo(xx + sx, yy);
			sparklePath.lineTo(xx + neckWidth, yy + neckWidth);
			sparklePath.lineTo(xx, yy + sx);
			sparklePath.lineTo(xx - neckWidth, yy + neckWidth);
			sparklePath.close();
			canvas.drawPath(sparklePath, bitmapPaint);
		}
		bitmapPaint.setAlpha(255);
	}

	/**
	 * With null values one side is drawn in the default blues. Otherwise two sides crossfade by
	 * values[8], which also sets the hole radius or fade alpha; values[6] and values[7] give the
	 * hole centre, and values[9] above 0.5 selects a fade instead of the circular hole. For arrays
	 * of at least 18 entries, values[10] or values[14] ≥ 0 selects a mixed, inverted palette for
	 * side 0 or 1.
	 */
	void drawFace(Canvas canvas, float[] values) {
		for (int side = 0; side < (values == null ? 1 : 2); side++) {
			int a = 0xff2368d5, b = 0xff278ff7;
			if (values != null) {
				int material = side * 4;
				int chameleonA = material + 10;
				if (values.length >= 18 && values[chameleonA] >= 0) {
					int gradientB = material + 11;
					a = StarGiftPalette.mixColors(0xff088fee, (int) values[chameleonA], (int) values[gradientB]);
					b = StarGiftPalette.mixColors(0xff16abf9, (int) values[chameleonA], (int) values[gradientB]);
				} else {
					int adjusted = side * 3;
					a = StarGiftPalette.adjustBackdrop(0xff2368d5, values, adjusted);
					b = StarGiftPalette.adjustBackdrop(0xff278ff7, values, adjusted);
				}
			}
			boolean inverted = values != null && values.length >= 18 && values[side * 4 + 10] >= 0;
			// Palettes are refreshed before a side is skipped, so lastColorsA and lastColorsB are
			// current for the blending after the loop.
			if (faceColors[side] == null || lastColorsA[side] != a || lastColorsB[side] != b || faceInverted[side] != inverted) {
				lastColorsA[side] = a;
				lastColorsB[side] = b;
				faceInverted[side] = inverted;
				faceColors[side] = buildFacePalette(a, b, inverted);
				for (int layer = 0; layer < faceFilters[side].length; layer++) faceFilters[side][layer] = new PorterDuffColorFilter(faceColors[side][layer + 1], PorterDuff.Mode.SRC_IN);
				faceTints[side] = computeEdgeTint(a, b);
			}
			if (values != null && (side == 0 && values[8] >= 1 || side == 1 && values[8] <= 0)) continue;
			int clipped = canvas.save();
			if (side == 1 && values[9] < 0.5f && values[8] < 1) {
				holePath.rewind();
				// The reveal circle grows with values[8]. At 0.5 its radius is 0.5 × 336 × 1.2 =
				// 201.6 design units.
				holePath.addCircle(values[6] * 336, values[7] * 205, values[8] * 336 * 1.2f, Path.Direction.CW);
				canvas.clipPath(holePath);
			}
			// Rotating about the card centre makes the face pattern follow the light. bleedRect
			// keeps the rotated layers covering the whole card.
			canvas.rotate((float) Math.toDegrees(lightAngle), 168, 102.5f);
			int revealAlpha = side == 1 && values[9] > 0.5f ? Math.round(values[8] * 255) : 255;
			// An offscreen layer is used only when the second side is fading in. Otherwise layer
			// stays −1 and no restore is needed.
			int layer = revealAlpha < 255 ? canvas.saveLayerAlpha(bleedRect, revealAlpha) : -1;
			bitmapPaint.setShader(null);
			bitmapPaint.setColorFilter(null);
			bitmapPaint.setColor(faceColors[side][0]);
			canvas.drawRect(bleedRect, bitmapPaint);
			for (int part = 0; part < 8; part++) {
				if (faceTextures[inverted ? 1 : 0][part] == null) continue;
				bitmapPaint.setColorFilter(faceFilters[side][part]);
				canvas.drawBitmap(faceTextures[inverted ? 1 : 0][part], null, bleedRect, bitmapPaint);
			}
			bitmapPaint.setColorFilter(null);
			if (layer != -1) canvas.restoreToCount(layer);
			bitmapPaint.setAlpha(255);
			canvas.restoreToCount(clipped);
		}
		primaryColor = values == null ? lastColorsA[0] : ColorMath.blend(lastColorsA[0], lastColorsA[1], values[8]);
		secondaryColor = values == null ? lastColorsB[0] : ColorMath.blend(lastColorsB[0], lastColorsB[1], values[8]);
		boolean firstInverted = values != null && values.length >= 18 && values[10] >= 0, secondInverted = values != null && values.length >= 18 && values[14] >= 0;
		float inversionBlend = values != null && values.length >= 18 ? clamp01(values[8]) : 0;
		// Non-inverted sides use a fixed blue tint, and the two sides' tints blend by values[8]
		// just as the face crossfades.
		int tint = ColorMath.blend(firstInverted ? faceTints[0] : 0xff54acff, secondInverted ? faceTints[1] : 0xff54acff, inversionBlend);
		if (tintFilterCache == null || tintColor != tint) {
			tintColor = tint;
			tintFilterCache = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
		float specularStrength = lerp(firstInverted ? 0.18f : 0.25f, secondInverted ? 0.18f : 0.25f, inversionBlend);
		glowPaint.setColorFilter(tintFilterCache);
		glowPaint.setShader(glossGradient);
		// At full facing, a non-inverted side gets alpha 255 and an inverted side (strength 0.18)
		// about 184.
		glowPaint.setAlpha(Math.round(255 * (0.72f + 0.28f * clamp01(lightNormalZ)) * specularStrength / 0.25f));
		canvas.drawRect(cardRect, glowPaint);
		glowPaint.setColorFilter(null);
		glowPaint.setShader(null);
		bitmapPaint.setShader(null);
		// Paint.setBlendMode requires API 29. Older devices take the plain alpha-blended finish
		// and grain passes instead of soft light.
		if (Build.VERSION.SDK_INT >= 29 && foilShader != null) {
			bitmapPaint.setBlendMode(BlendMode.SOFT_LIGHT);
			drawLayer(canvas, cardTextures[6], cardRect, Math.round(9.817499f));
			bitmapPaint.setShader(foilShader);
			bitmapPaint.setAlpha(Math.round(53.55f));
			canvas.drawRect(cardRect, bitmapPaint);
			bitmapPaint.setShader(null);
			bitmapPaint.setAlpha(255);
			bitmapPaint.setBlendMode(BlendMode.SRC_OVER);
		} else {
			drawLayer(canvas, cardTextures[0], cardRect, 5);
			drawLayer(canvas, cardTextures[1], cardRect, 5);
			for (Shader shader : grainShaders) {
				if (shader != null) {
					bitmapPaint.setShader(shader);
					bitmapPaint.setAlpha(25);
					canvas.drawRect(cardRect, bitmapPaint);
				}
			}
			bitmapPaint.setShader(null);
			bitmapPaint.setAlpha(255);
		}
		// With values present, the edge tint is secondaryColor brightened by 12 % per channel and
		// capped at 255.
		int edgeTint = values == null ? 0xff3995ff : Color.rgb(Math.min(255, Math.round(Color.red(secondaryColor) * 1.12f)), Math.min(255, Math.round(Color.green(secondaryColor) * 1.12f)), Math.min(255, Math.round(Color.blue(secondaryColor) * 1.12f)));
		if (tintFilter == null || lastTintValue != edgeTint) {
			lastTintValue = edgeTint;
			tintFilter = new PorterDuffColorFilter(edgeTint, PorterDuff.Mode.SRC_IN);
		}
		glowPaint.setColorFilter(tintFilter);
		for (Shader shader : sheenShaders) {
			if (shader != null) {
				glowPaint.setShader(shader);
				glowPaint.setAlpha(Math.round(41.055f));
				canvas.drawRect(cardRect, glowPaint);
			}
		}
		glowPaint.setColorFilter(null);
		glowPaint.setShader(null);
		glowPaint.setAlpha(255);
	}

	/**
	 * Expects the 17-entry layout from loadIcons: mask, eight light frames, eight dark frames. A
	 * null set leaves the current bitmaps in place.
	 */
	private void applyBitmaps(Bitmap[] values) {
		if (values == null) return;
		faceBitmap = values[0];
		System.arraycopy(values, 1, iconsLight, 0, 8);
		System.arraycopy(values, 9, iconsDark, 0, 8);
	}

	/**
	 * Runs on assetLoader. The decoded set is handed to the UI thread together with the id it was
	 * requested for.
	 */
	private void loadBitmapsAsync(int requestedFace) {
		Bitmap[] loaded = loadIcons(context, requestedFace);
		AndroidUtilities.runOnUIThread(() -> onBitmapsLoaded(requestedFace, loaded));
	}

	private void onBitmapsLoaded(int requestedFace, Bitmap[] values) {
		// Drops the result if setFace moved to another id while this set was loading.
		if (faceIndex != requestedFace) return;
		applyBitmaps(values);
		onChanged.run();
	}

	/**
	 * Restores alpha to 255 afterwards, so callers can assume an opaque paint.
	 */
	private void drawLayer(Canvas canvas, Bitmap bitmap, RectF rect, int alpha) {
		if (bitmap == null) return;
		bitmapPaint.setAlpha(alpha);
		canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
		bitmapPaint.setAlpha(255);
	}

	/**
	 * Sums a y-dependent base term and four clamped cosine lobes. The largest lobe weight is
	 * 2.5191, so the result can exceed 1.
	 */
	private static float computeSpecular(float x, float y, float z) {
		float amount = lerp(0.061f, 0.356f, smoothStep(-0.45f, 0.72f, y));
		amount += 0.2556f * (float) Math.pow(Math.max(0, 0.2191 * y + 0.9757 * z), 3.365);
		amount += 0.1133f * (float) Math.pow(Math.max(0, 0.821 * y + 0.571 * z), 4.65);
		amount += 2.5191f * (float) Math.pow(Math.max(0, -x * 0.52 + 0.46 * y + z * 0.72), 16.55);
		amount += 0.7832f * (float) Math.pow(Math.max(0, x * 0.72 + y * 0.12 + z * 0.68), 31.15);
		return amount;
	}

	/**
	 * Averages the two colours in linear light, scales so the strongest channel is 1, then applies
	 * a square root. The strongest channel always comes out 255, and black yields black because
	 * the floor of 1e-6 prevents division by zero.
	 */
	private static int computeEdgeTint(int colorA, int colorB) {
		float redLinear = (ergb(Color.red(colorA)) + ergb(Color.red(colorB))) * 0.5f;
		float greenLinear = (ergb(Color.green(colorA)) + ergb(Color.green(colorB))) * 0.5f;
		float blueLinear = (ergb(Color.blue(colorA)) + ergb(Color.blue(colorB))) * 0.5f;
		float strongest = Math.max(1e-6f, Math.max(redLinear, Math.max(greenLinear, blueLinear)));
		return Color.rgb(Math.round((float) Math.sqrt(redLinear / strongest) * 255), Math.round((float) Math.sqrt(greenLinear / strongest) * 255), Math.round((float) Math.sqrt(blueLinear / strongest) * 255));
	}

	/**
	 * Non-inverted sides receive the shared defaultPalette array itself. The inverted path returns
	 * a fresh nine-entry palette.
	 */
	private static int[] buildFacePalette(int colorA, int colorB, boolean inverted) {
		if (!inverted) return defaultPalette;
		float[] linearA = new float[3], linearB = new float[3];
		for (int channel = 0; channel < 3; channel++) {
			int shift = 16 - channel * 8;
			linearA[channel] = srgb(ergb(colorA >> shift & 0xff) * 0.73f);
			linearB[channel] = srgb(ergb(colorB >> shift & 0xff) * 0.73f);
		}
		float gloss = 0.1066f;
		float specularLobes = lerp(0.061f, 0.356f, smoothStep(-0.45f, 0.72f, 0))
				+ (float) Math.pow(0.9757, lerp(3.6f, 1.25f, gloss)) * 0.2556f
				+ (float) Math.pow(0.571, lerp(5, 1.5f, gloss)) * 0.1133f
				+ (float) Math.pow(0.72, lerp(18, 3.5f, gloss)) * 2.5191f
				+ (float) Math.pow(0.68, lerp(34, 5.5f, gloss)) * 0.7832f;
		float edgeWeight = specularLobes * 0.82f * lerp(0.92f, 0.6f, gloss) * 1.1f * 1.45f;
		float intensity = (lerp(0.91f, 1.06f, 0.825f) * edgeWeight + 0.136598f) * 1.0760401f * 1.02925f;
		int[] result = new int[9];
		for (int step = 0; step < result.length; step++) {
			// Steps 0 to 8 run from colorA to colorB, and the darkening factor rises from 0.8 to
			// 1.0 along the way.
			float blend = step / 8f;
			int color = 0xff000000;
			for (int channel = 0; channel < 3; channel++) {
				float darkenedBase = lerp(linearA[channel], linearB[channel], blend) * (0.2f * blend + 0.8f);
				float value = (darkenedBase <= 0.04045f ? darkenedBase / 12.92f : (float) Math.pow((darkenedBase + 0.055f) / 1.055f, 2.4)) * (1.3f * intensity * 1.765f);
				// Runs a filmic curve, then mixes 65 % toward the plain clamped value before
				// encoding with a 1/2.2 power.
				float filmicCandidate = clamp01((2.51f * value + 0.03f) * value / ((2.43f * value + 0.59f) * value + 0.14f));
				float toned = lerp(filmicCandidate, clamp01(value), 0.65f);
				int encoded = Math.round((float) Math.pow(toned, 1 / 2.2f) * 255) << (16 - channel * 8);
				color |= encoded;
			}
			result[step] = color;
		}
		return result;
	}

	private static float clamp01(float value) {
		return Math.max(0, Math.min(1, value));
	}

	/**
	 * Adds weighted channels of both colours plus lift × 255, capping each channel at 255.
	 */
	private static int blendColors(int colorA, int colorB, float weightA, float weightB, float lift) {
		float red = Color.red(colorA) * weightA + Color.red(colorB) * weightB;
		float offset = lift * 255;
		return Color.rgb(Math.min(255, Math.round(red + offset)),
				Math.min(255, Math.round(Color.green(colorA) * weightA + Color.green(colorB) * weightB + offset)),
				Math.min(255, Math.round(Color.blue(colorA) * weightA + Color.blue(colorB) * weightB + offset)));
	}

	/**
	 * The sRGB encoding curve, taking linear light to an encoded value in 0..1.
	 */
	private static float srgb(float linear) {
		return linear <= 0.0031308f ? 12.92f * linear : 1.055f * (float) Math.pow(linear, 1 / 2.4f) - 0.055f;
	}

	/**
	 * Equals 1 where sin θ is 0 and falls to about 0.085 at 90°.
	 */
	private static float specularFalloff(double theta) {
		return (float) Math.pow(Math.pow(Math.sin(theta) / 0.64, 2) + 1, -2);
	}

	private static int colorWithAlpha(int color, float alpha) {
		return ColorMath.withAlpha(color, Math.round(255 * clamp01(alpha)));
	}

	/**
	 * Decodes an 8-bit sRGB channel into linear light in 0..1.
	 */
	private static float ergb(int value) {
		float normalized = value / 255f;
		return normalized <= 0.04045f ? normalized / 12.92f : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4);
	}

	/**
	 * Only walletQrIcon and walletInfoIcon map to asset prefixes, and any other id throws
	 * IllegalArgumentException. A missing or undecodable file throws IllegalStateException, so
	 * only complete 17-bitmap sets are ever cached.
	 */
	private static Bitmap[] loadIcons(Context context, int resourceId) {
		Bitmap[] cached = iconCache.get(resourceId);
		if (cached != null) return cached;
		final String style;
		if (resourceId == R.drawable.walletQrIcon) style = "qr";
		else if (resourceId == R.drawable.walletInfoIcon) style = "info";
		else throw new IllegalArgumentException("Missing packaged wallet icon: " + resourceId);
		Bitmap[] result = new Bitmap[1 + 8 + 8];
		for (int i = 0; i < result.length; i++) {
			String variant = i == 0 ? "mask" : i <= 8 ? "light_" + (i - 1) : "dark_" + (i - 9);
			try (InputStream in = context.getAssets().open("wallet_card_2d/icon_" + style + "_" + variant + ".webp")) {
				result[i] = BitmapFactory.decodeStream(in);
				if (result[i] == null) throw new IllegalStateException("Invalid wallet icon texture");
				result[i].prepareToDraw();
			} catch (IOException e) {
				throw new IllegalStateException("Missing wallet icon texture", e);
			}
		}
		iconCache.put(resourceId, result);
		return result;
	}

	private static float smoothStep(float start, float end, float value) {
		float amount = clamp01((value - start) / (end - start));
		return amount * amount * (3 - 2 * amount);
	}

	/**
	 * Uses |cos|^3.08 when the angle faces forward and the narrower |cos|^5 when it faces away.
	 */
	private static float cosPower(double special) {
		double oriented = Math.cos(special);
		return (float) Math.pow(Math.abs(oriented), oriented >= 0 ? 3.081664098613251 : 5);
	}

	private static float lerp(float a, float b, float amount) {
		return a + (b - a) * amount;
	}

	/**
	 * Holds two icon sets, matching the two packaged icons, and is shared by all instances.
	 */
	private static final LruCache<Integer, Bitmap[]> iconCache = new LruCache<>(2);
}
