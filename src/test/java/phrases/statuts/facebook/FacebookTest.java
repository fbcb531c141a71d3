/*
 * Checks the Facebook posting screen: signing in, posting the intent's status to the wall, and two
 * failure paths. Each test starts FacebookActivity from an intent carrying "status", presses its
 * buttons, and reads the outcome from the next toast, from FbGraph's posts for the current token
 * and from the "fb" history. The sign-in test delivers the activity result before idling the main
 * looper. The other two tests call sdkInitialize and then set an AccessToken directly, so the
 * screen opens already signed in.
 */
package phrases.statuts.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phrases.statuts.vkontakte.VkontakteTest.history;
import static phrases.statuts.vkontakte.VkontakteTest.nextToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import phrases.statuts.FromMain;
import phrases.statuts.R;
import stubserver.FbGraph;
import stubserver.StubRunner;

/** Facebook: sign-in through the SDK stand-in and posting, against the graph.facebook.com replacement. */
@RunWith(StubRunner.class)
public class FacebookTest {

	/**
	 * setup() creates, starts and resumes the activity, with the given text in the "status" extra.
	 */
	static FacebookActivity start(String status) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class);
		intent.putExtra("status", status);
		return Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
	}

	@Test
	public void signInAndPostToTheWall() throws Exception {
		String status = "Every love story is beautiful, but ours is my favourite.";
		// Builds the intent Main would build for this entry; the assertion after it fixes the
		// status text the intent carries.
		Intent in = FromMain.statusEntry("vk,fb", 1, 0, R.string.menu_fbcoms);
		assertEquals(status, in.getStringExtra("status"));
		FacebookActivity activity = Robolectric.buildActivity(FacebookActivity.class, in).setup().get();
		Button login = activity.findViewById(R.id.login);
		assertEquals("Sign in", login.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.postwall).getVisibility());
		login.performClick();
		// Delivers the sign-in result by hand. The looper idle after it lets posted UI updates
		// switch the button to "Sign out" and show the post button.
		activity.onActivityResult(0, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sign out", login.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.postwall).getVisibility());

		activity.findViewById(R.id.postwall).performClick();
		assertEquals("Posted", nextToast());
		// Posts are looked up under the token the sign-in left current, so only this session's
		// wall is read.
		List<FbGraph.Post> posts = FbGraph.posts(AccessToken.getCurrentAccessToken().getToken());
		assertEquals(status, posts.get(0).message);
		assertEquals(Arrays.asList(status), history("fb"));
	}

	@Test
	public void graphErrorShowsItsCodeAndMessage() throws Exception {
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		// The graph answers this token with an error. The toast must repeat the error's code and
		// message, and nothing is added to history.
		AccessToken.setCurrentAccessToken(new AccessToken("expired", "7", Arrays.asList("publish_actions")));
		FacebookActivity activity = start("Rainy day");
		activity.findViewById(R.id.postwall).performClick();
		assertEquals("Error 190 message: Invalid OAuth access token.", nextToast());
		assertTrue(history("fb").isEmpty());
	}

	@Test
	public void postAfterSigningOutOnAnotherScreenIsNoSuccess() throws Exception {
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		AccessToken.setCurrentAccessToken(new AccessToken("fb-1", "7", Arrays.asList("publish_actions")));
		FacebookActivity first = start("Sunny day");
		FacebookActivity second = start("Sunny day");
		// Signing out on the second screen clears the current token that both screens share. The
		// first screen still shows its post button, so pressing it must give "error" and post
		// nothing.
		second.findViewById(R.id.login).performClick();
		assertEquals("Sign in", ((Button) second.findViewById(R.id.login)).getText().toString());
		first.findViewById(R.id.postwall).performClick();
		assertEquals("error", nextToast());
		assertTrue(history("fb").isEmpty());
	}
}
