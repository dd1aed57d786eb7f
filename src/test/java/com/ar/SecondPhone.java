package com.ar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ar.talrolor.ui.PairingWaitActivity2;
import com.galrono.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The partner's phone: the app run in a JVM of its own, with its own app data, against the same
 * servers. run() starts it; the step it takes comes from the property phone.step.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondPhone {

    /** Signs in on the second phone, takes the step, and gives back the screens it reached. */
    static List<String> run(String step, String fbId, String name, String gender) throws Exception {
        Phone.signInAs(fbId, name, gender);
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false",
                "-Dfacebook.standin=" + System.getProperty("facebook.standin"), "-Dphone.step=" + step,
                "org.junit.runner.JUnitCore", SecondPhone.class.getName())
                .redirectErrorStream(true).start();
        List<String> screens = new ArrayList<String>();
        StringBuilder output = new StringBuilder();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                output.append(line).append('\n');
                if (line.startsWith("SCREEN ")) {
                    screens.add(line.substring(7));
                }
            }
        }
        assertEquals("second phone failed:\n" + output, 0, p.waitFor());
        return screens;
    }

    @Test
    public void takeStep() throws Exception {
        Activity screen = AppStartTest.launchAndFollow();
        screen.findViewById(R.id.btn_login).performClick();
        screen = Phone.follow(screen, 60);
        while (!(screen instanceof PairingWaitActivity2) && !"signin".equals(System.getProperty("phone.step"))) {
            System.out.println("SCREEN " + screen.getClass().getSimpleName());
            screen = Phone.follow(screen, 60);
        }
        System.out.println("SCREEN " + screen.getClass().getSimpleName());
        switch (System.getProperty("phone.step")) {
            case "accept":
                screen.findViewById(R.id.button_invitation_accept).performClick();
                break;
            case "reject":
                screen.findViewById(R.id.button_invitation_reject).performClick();
                break;
            default:
                return;
        }
        System.out.println("SCREEN " + Phone.follow(screen, 60).getClass().getSimpleName());
    }
}
