/*
 * Each effect copies the pixels into a row-major int array with pixels, rewrites it, and builds a
 * fresh ARGB_8888 bitmap with bitmap, so src is only read. Channel results pass through clamp to
 * stay in 0..255, and convolute serves blur, emboss and smooth with their 3x3 kernels.
 */
package phrases.statuts.effphoto;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The photo effects of PhotoStatus. Each works on the pixels of the bitmap and returns a new
 * bitmap of the same size.
 */
public class ImageProcessor {

	private static int[] pixels(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pix = new int[w * h];
		src.getPixels(pix, 0, w, 0, 0, w, h);
		return pix;
	}

	private static Bitmap bitmap(int[] pix, int w, int h) {
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pix, 0, w, 0, 0, w, h);
		return result;
	}

	private static int clamp(double v) {
		// Values in range are truncated: 254.7 gives 254, -3 gives 0, 300 gives 255.
		return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
	}

	/**
	 * Grey from the luminance, then depth times red, green and blue added to the channels.
	 */
	public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) {
		int[] pix = pixels(src);
		for (int i = 0; i < pix.length; i++) {
			int c = pix[i];
			double grey = 0.3 * Color.red(c) + 0.59 * Color.green(c) + 0.11 * Color.blue(c);
			// With depth 20, red 1, green 0 and blue -1, a pixel of grey 100 becomes (120, 100,
			// 80); alpha is kept.
			pix[i] = Color.argb(Color.alpha(c), clamp(grey + depth * red), clamp(grey + depth * green),
					clamp(grey + depth * blue));
		}
		return bitmap(pix, src.getWidth(), src.getHeight());
	}

	/**
	 * Each colour channel becomes the weighted sum of the 3x3 neighbourhood divided by factor,
	 * plus offset; edge pixels take their nearest neighbour inside the picture.
	 */
	private static Bitmap convolute(Bitmap src, int[][] matrix, int factor, int offset) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pix = pixels(src);
		int[] out = new int[pix.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, b = 0;
				for (int j = -1; j <= 1; j++) {
					// Clamping the row and column repeats the border, so a corner pixel counts its
					// own value several times.
					int yy = Math.min(h - 1, Math.max(0, y + j));
					for (int i = -1; i <= 1; i++) {
						int c = pix[yy * w + Math.min(w - 1, Math.max(0, x + i))];
						int m = matrix[j + 1][i + 1];
						r += m * Color.red(c);
						g += m * Color.green(c);
						b += m * Color.blue(c);
					}
				}
				// Integer division truncates toward zero before offset is added; alpha comes from
				// the centre pixel unchanged.
				out[y * w + x] = Color.argb(Color.alpha(pix[y * w + x]), clamp(r / factor + offset),
						clamp(g / factor + offset), clamp(b / factor + offset));
			}
		}
		return bitmap(out, w, h);
	}

	public static Bitmap applyGaussianBlur(Bitmap src) {
		// The weights sum to 16, so a flat area keeps its colour.
		return convolute(src, new int[][] { { 1, 2, 1 }, { 2, 4, 2 }, { 1, 2, 1 } }, 16, 0);
	}

	public static Bitmap emboss(Bitmap src) {
		// The weights sum to 0, so a flat area becomes grey 127 and only edges depart from it.
		return convolute(src, new int[][] { { -1, 0, -1 }, { 0, 4, 0 }, { -1, 0, -1 } }, 1, 127);
	}

	/**
	 * The pixel weighs value against 1 for each of its eight neighbours.
	 */
	public static Bitmap smooth(Bitmap src, int value) {
		// The weights sum to value + 8, so a flat area keeps its colour; value 1 gives a plain 3x3
		// mean.
		return convolute(src, new int[][] { { 1, 1, 1 }, { 1, value, 1 }, { 1, 1, 1 } }, value + 8, 0);
	}

	/**
	 * Pixels outside the quarter circles of radius round in the corners become transparent.
	 */
	public static Bitmap roundCorner(Bitmap src, int round) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pix = pixels(src);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Distance from the corner circle's centre: with w 100 and round 10, x 0 gives 10,
				// x 99 gives 10, x 50 gives 0.
				int dx = x < round ? round - x : (x >= w - round ? x - (w - 1 - round) : 0);
				int dy = y < round ? round - y : (y >= h - round ? y - (h - 1 - round) : 0);
				// Pixel (0, 0) there has 10*10 + 10*10 = 200 > 100 and turns transparent; a pixel
				// with dx or dy 0 is never touched.
				if (dx > 0 && dy > 0 && dx * dx + dy * dy > round * round) {
					pix[y * w + x] = Color.TRANSPARENT;
				}
			}
		}
		return bitmap(pix, w, h);
	}

	/**
	 * type 1 turns the picture upside down, type 2 mirrors it left to right.
	 */
	public static Bitmap flip(Bitmap src, int type) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pix = pixels(src);
		int[] out = new int[pix.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Any type other than 1 takes the mirroring branch.
				if (type == 1) {
					out[(h - 1 - y) * w + x] = pix[y * w + x];
				} else {
					out[y * w + (w - 1 - x)] = pix[y * w + x];
				}
			}
		}
		return bitmap(out, w, h);
	}

	/**
	 * The upper two thirds of the picture stay; below them the rows above are mirrored, fading
	 * into white.
	 */
	public static Bitmap applyReflection(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pix = pixels(src);
		int split = h * 2 / 3;
		for (int y = split; y < h; y++) {
			// The rows read all lie above split, which the loop never writes. With h 300, split is
			// 200: row 200 reads 199 and row 299 reads 100.
			int from = Math.max(0, 2 * split - 1 - y);
			// Row 200 keeps half its colour, and the share drops to 0.005 at row 299; Color.rgb
			// also makes these rows opaque.
			double keep = 0.5 * (h - y) / (h - split);
			for (int x = 0; x < w; x++) {
				int c = pix[from * w + x];
				pix[y * w + x] = Color.rgb(clamp(Color.red(c) * keep + 255 * (1 - keep)),
						clamp(Color.green(c) * keep + 255 * (1 - keep)), clamp(Color.blue(c) * keep + 255 * (1 - keep)));
			}
		}
		return bitmap(pix, w, h);
	}

	/**
	 * Turns the hue of each pixel by degree degrees, keeping its brightness.
	 */
	public static Bitmap tintImage(Bitmap src, int degree) {
		double a = Math.toRadians(degree);
		double c = Math.cos(a), s = Math.sin(a);
		// Each row of three weights gives the new red, green and blue. At 0 degrees c is 1 and s
		// is 0, and the matrix is the identity apart from two -0.001 weights in the blue row.
		double[] m = { 0.299 + 0.701 * c + 0.168 * s, 0.587 - 0.587 * c + 0.330 * s, 0.114 - 0.114 * c - 0.497 * s,
				0.299 - 0.299 * c - 0.328 * s, 0.587 + 0.413 * c + 0.035 * s, 0.114 - 0.114 * c + 0.292 * s,
				0.299 - 0.300 * c + 1.250 * s, 0.587 - 0.588 * c - 1.050 * s, 0.114 + 0.886 * c - 0.203 * s };
		int[] pix = pixels(src);
		for (int i = 0; i < pix.length; i++) {
			int p = pix[i];
			int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
			pix[i] = Color.argb(Color.alpha(p), clamp(m[0] * r + m[1] * g + m[2] * b),
					clamp(m[3] * r + m[4] * g + m[5] * b), clamp(m[6] * r + m[7] * g + m[8] * b));
		}
		return bitmap(pix, src.getWidth(), src.getHeight());
	}

	public static Bitmap doInvert(Bitmap src) {
		int[] pix = pixels(src);
		for (int i = 0; i < pix.length; i++) {
			// The alpha byte is kept and the colour bits are flipped: 0xFF102030 becomes
			// 0xFFEFDFCF.
			pix[i] = (pix[i] & 0xFF000000) | (~pix[i] & 0x00FFFFFF);
		}
		return bitmap(pix, src.getWidth(), src.getHeight());
	}
}
