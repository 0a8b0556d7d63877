/*
 * Keeps one shared Random that can be reseeded for repeatable runs, plus a switch under which
 * resource lookups return null.
 */
import java.io.InputStream;
import java.util.Random;

public class RandomUtil {

	static Random random = new Random();

	static boolean enabled = true;

	public static int nextInt(int n) {
		// Random.nextInt throws for a bound of zero or less, so 0 is returned instead.
		if(n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	public static void setEnabled(boolean b) {
		enabled = b;
	}

	// sprites are named after their id in upper-case hex: 41 is /_29.sex
	public static InputStream openResource(int id) {
		if(!enabled) {
			return null;
		}
		return RandomUtil.class.getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".sex");
	}
}
