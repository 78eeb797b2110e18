package com.welrelin.malabar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The podcast listing and the feedback upload against an FTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {

    /**
     * Gives each test fresh home folders and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpServer server;
    private UserManager users;
    private File listHome;
    private File uploadHome;

    @Before
    public void startServer() throws Exception {
        listHome = folder.newFolder("list");
        uploadHome = folder.newFolder("upload");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the real number is known only after start,
        // which is why it is read at the end.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        // Saving a user whose name already exists replaces that user; the upload test relies on
        // this to change the password.
        users = new PropertiesUserManagerFactory().createUserManager();
        addUser("listuser", "YOUR_FTP_PASSWORD", listHome);
        addUser("uploaduser", "YOUR_FTP_PASSWORD", uploadHome);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        Ftp.portNumber = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void addUser(String name, String password, File home) throws Exception {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user store files; without it the upload would be refused.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
    }

    private static ListAdapter listing() throws Exception {
        // Each call launches a new activity, so the folder is listed afresh, and then waits until
        // completeListing has set the adapter.
        ListView list = Launch.app().get().findViewById(R.id.podcastList);
        Launch.waitUntil(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    @Test
    public void listingShowsTheFolderNewestFirstWithUtf8Names() throws Exception {
        File podcasts = new File(listHome, "podcasts");
        podcasts.mkdir();
        String[] names = {"new-episode.mp3", "ഓണം പാട്ട്.mp3", "old-episode.mp3"};
        long day = 24 * 60 * 60 * 1000L;
        for (int i = 0; i < names.length; i++) {
            File file = new File(podcasts, names[i]);
            file.createNewFile();
            // The files are dated one, two and three days back, so index 0 is the newest and the
            // expected order is the array's own order. The non-ASCII name checks that names come
            // back intact as UTF-8.
            file.setLastModified(System.currentTimeMillis() - (i + 1) * day);
        }
        ListAdapter shown = listing();
        assertEquals(names.length, shown.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], shown.getItem(i));
        }

        for (String name : names) {
            new File(podcasts, name).delete();
        }
        // An emptied folder still yields an adapter, with zero items.
        assertEquals(0, listing().getCount());
    }

    @Test
    public void recordedFeedbackIsUploadedUnderItsDatedNameOrTheUserToldOfFailure() throws Exception {
        MainActivity activity = Launch.app().get();
        File recording = new File(Environment.getExternalStorageDirectory(), "RadioMalabarListenerFeedback.mp3");
        // The first click starts recording to the fixed path and the second stops it. The recorder
        // here writes no audio, so the test writes arbitrary bytes to that file itself.
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(recording.getPath(), shadowOf(activity.recorder).getOutputPath());
        activity.findViewById(R.id.recordButton).performClick();
        byte[] voice = {'I', 'D', '3', 4, 0, 0, 7, 1, 2, 3};
        Files.write(recording.toPath(), voice);

        activity.findViewById(R.id.uploadButton).performClick();
        Launch.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Feedback uploaded", ShadowToast.getTextOfLatestToast());
        FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
        User uploader = users.getUserByName("uploaduser");
        // The toast can appear before the server has finished the session, so the test waits for
        // the upload user to log out before reading the file.
        Launch.waitUntil(() -> statistics.getCurrentUserLoginNumber(uploader) == 0);
        File[] uploaded = uploadHome.listFiles();
        assertEquals(1, uploaded.length);
        // The uploaded name is the recording's name behind a prefix of two, two and four digits
        // followed by three pairs of digits, as datedFile builds it.
        assertTrue(uploaded[0].getName().matches("\\d\\d-\\d\\d-\\d{4}\\d\\d-\\d\\d-\\d\\dRadioMalabarListenerFeedback\\.mp3"));
        assertArrayEquals(voice, Files.readAllBytes(uploaded[0].toPath()));
        // After the upload the recording is still at its fixed path with the same bytes.
        assertArrayEquals(voice, Files.readAllBytes(recording.toPath()));

        // Saving the user again with another password makes the app's login fail, so the next
        // upload must end in the failure toast.
        addUser("uploaduser", "another password", uploadHome);
        activity.findViewById(R.id.uploadButton).performClick();
        Launch.waitUntil(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
