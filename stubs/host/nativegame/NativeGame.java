/*
 * Stand-in for the native game (libgame, the cocos2d-x game in C++), which can't be had here.
 * Robolectric shadows of the project's classes that declare native methods give each native plain
 * behaviour: training starts when startTraining is called, the game holds a Facebook app id,
 * Open Graph actions and the training's stage, time left and distance, and every call is recorded
 * with its arguments so that a run can read what the game heard. reset() starts a new game: it
 * forgets the calls and lets the project's singletons be made again for the next activity.
 */
package nativegame;

import com.facebook.Request;
import com.facebook.Session;
import com.ralvenix.utils.FacebookHelper;
import com.ralvenix.utils.FitbitHelper;
import com.ralvenix.utils.GpsUtils;
import com.ralvenix.utils.MMRHelper;
import com.ralvenix.utils.PlatformUtils;
import com.ralvenix.utils.RunkeeperHelper;
import com.ralvenix.utils.SoundsAndroid;
import com.ralvenix.utils.TwitterHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class NativeGame {

	/** One call the Java side made into the game. */
	public static final class Call {
		public final String name;
		public final List<Object> args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = Arrays.asList(args);
		}

		@Override
		public String toString() {
			return name + args;
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	public static boolean trainingStarted;
	public static String fbIdentifier;
	public static String earnAction;
	public static String earnUrl;
	public static String fbPostAction;
	public static double contentScaleFactor;
	public static String stage;
	public static String timeLeft;
	public static String distance;

	static {
		reset();
	}

	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
		trainingStarted = false;
		fbIdentifier = "123456789012345";
		earnAction = "me/running:earn";
		earnUrl = "https://apps.example/achievement";
		fbPostAction = "me/fitness.runs";
		contentScaleFactor = 2.0;
		stage = "Warm up";
		timeLeft = "05:00";
		distance = "0.00 km";
		// The project's singletons keep the first activity they saw; a new game forgets them,
		// and the Facebook stand-in forgets its session and posts.
		ReflectionHelpers.setStaticField(PlatformUtils.class, "instance", null);
		ReflectionHelpers.setStaticField(GpsUtils.class, "instance", null);
		Session.setActiveSession(null);
		Request.clearPosted();
	}

	/**
	 * SoundsAndroid and FacebookHelper make their instance when their class loads, which happens
	 * once a JVM; where an earlier activity made it, this makes it again for the one running now.
	 */
	public static void renewEagerSingletons() throws ReflectiveOperationException {
		Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		for (Class<?> singleton : new Class<?>[] { SoundsAndroid.class, FacebookHelper.class }) {
			if (!unsafe.shouldBeInitialized(singleton)) {
				ReflectionHelpers.setStaticField(singleton, "instance", ReflectionHelpers.callConstructor(singleton));
			}
		}
	}

	static Object record(String name, Object... args) {
		synchronized (calls) {
			calls.add(new Call(name, args));
		}
		return null;
	}

	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	public static int count(String name) {
		int n = 0;
		for (Call call : calls()) {
			if (call.name.equals(name)) {
				n++;
			}
		}
		return n;
	}

	/** The arguments of the last call of that name, or null when there was none. */
	public static List<Object> lastArgs(String name) {
		List<Object> args = null;
		for (Call call : calls()) {
			if (call.name.equals(name)) {
				args = call.args;
			}
		}
		return args;
	}

	@Implements(value = PlatformUtils.class, isInAndroidSdk = false)
	public static class ShadowPlatformUtils {
		@Implementation
		protected static boolean isTrainingStarted() {
			record("isTrainingStarted");
			return trainingStarted;
		}

		@Implementation
		protected static void startTraining() {
			record("startTraining");
			trainingStarted = true;
		}

		@Implementation
		protected static void applicationBecameActive() {
			record("applicationBecameActive");
		}

		@Implementation
		protected static void notifySmthChanged() {
			record("notifySmthChanged");
		}

		@Implementation
		protected static void deleteAllLogs() {
			record("deleteAllLogs");
		}

		@Implementation
		protected static String getCurrentTimeLeftChanged() {
			record("getCurrentTimeLeftChanged");
			return timeLeft;
		}

		@Implementation
		protected static String getCurrentStageChanged() {
			record("getCurrentStageChanged");
			return stage;
		}

		@Implementation
		protected static String getCurrentDistanceChanged() {
			record("getCurrentDistanceChanged");
			return distance;
		}
	}

	@Implements(value = GpsUtils.class, isInAndroidSdk = false)
	public static class ShadowGpsUtils {
		@Implementation
		protected static void locationChanged() {
			record("locationChanged");
		}
	}

	@Implements(value = SoundsAndroid.class, isInAndroidSdk = false)
	public static class ShadowSoundsAndroid {
		@Implementation
		protected static void musicChanged() {
			record("musicChanged");
		}
	}

	@Implements(value = FacebookHelper.class, isInAndroidSdk = false)
	public static class ShadowFacebookHelper {
		@Implementation
		protected static void fbLoggedInEvent() {
			record("fbLoggedInEvent");
		}

		@Implementation
		protected static double fbLoggedIn(String id, String name, String email, String birthday) {
			record("fbLoggedIn", id, name, email, birthday);
			return contentScaleFactor;
		}

		@Implementation
		protected static void notifyFBUpdated() {
			record("notifyFBUpdated");
		}

		@Implementation
		protected static String getFBIdentifyer() {
			record("getFBIdentifyer");
			return fbIdentifier;
		}

		@Implementation
		protected static void notifySuccessShareAchieve() {
			record("notifySuccessShareAchieve");
		}

		@Implementation
		protected static void notifySuccessShareTrainingLog(int logId) {
			record("notifySuccessShareTrainingLog", logId);
		}

		@Implementation
		protected static String getEarnAction() {
			record("getEarnAction");
			return earnAction;
		}

		@Implementation
		protected static String getEarnURL() {
			record("getEarnURL");
			return earnUrl;
		}

		@Implementation
		protected static String getFBPostAction() {
			record("getFBPostAction");
			return fbPostAction;
		}

		@Implementation
		protected static void notifyFailedToShareAchieve() {
			record("notifyFailedToShareAchieve");
		}

		@Implementation
		protected static void notifyFailedToShareTrainingLog() {
			record("notifyFailedToShareTrainingLog");
		}
	}

	@Implements(value = RunkeeperHelper.class, isInAndroidSdk = false)
	public static class ShadowRunkeeperHelper extends ShadowActivity {
		@Implementation
		protected static void notifyRKLoggedIn() {
			record("notifyRKLoggedIn");
		}

		@Implementation
		protected static void notifyRKFailedLoggedIn() {
			record("notifyRKFailedLoggedIn");
		}

		@Implementation
		protected static void notifyRKTrainingPosted(long logId) {
			record("notifyRKTrainingPosted", logId);
		}

		@Implementation
		protected static void notifyRKTrainingPostFailed() {
			record("notifyRKTrainingPostFailed");
		}
	}

	@Implements(value = FitbitHelper.class, isInAndroidSdk = false)
	public static class ShadowFitbitHelper extends ShadowActivity {
		@Implementation
		protected static void notifyFitbitLoggedIn() {
			record("notifyFitbitLoggedIn");
		}

		@Implementation
		protected static void notifyFitbitFailedLoggedIn() {
			record("notifyFitbitFailedLoggedIn");
		}

		@Implementation
		protected static void notifyFitbitTrainingPosted(long logId) {
			record("notifyFitbitTrainingPosted", logId);
		}

		@Implementation
		protected static void notifyFitbitTrainingPostFailed() {
			record("notifyFitbitTrainingPostFailed");
		}
	}

	@Implements(value = MMRHelper.class, isInAndroidSdk = false)
	public static class ShadowMMRHelper extends ShadowActivity {
		@Implementation
		protected static void notifyMMRLoggedIn() {
			record("notifyMMRLoggedIn");
		}

		@Implementation
		protected static void notifyMMRFailedLoggedIn() {
			record("notifyMMRFailedLoggedIn");
		}

		@Implementation
		protected static void notifyMMRTrainingPosted(long logId) {
			record("notifyMMRTrainingPosted", logId);
		}

		@Implementation
		protected static void notifyMMRTrainingPostFailed() {
			record("notifyMMRTrainingPostFailed");
		}
	}

	@Implements(value = TwitterHelper.class, isInAndroidSdk = false)
	public static class ShadowTwitterHelper {
		@Implementation
		protected static void notifyTwitterLoggedIn() {
			record("notifyTwitterLoggedIn");
		}

		@Implementation
		protected static void notifyTwitterFailedLoggedIn() {
			record("notifyTwitterFailedLoggedIn");
		}
	}
}
