/*
 * Runs the app a second time in a child JVM that executes only this class's takeStep, and collects
 * what the child prints after "PHONE2 ". The run method builds the java command from this JVM's
 * home and class path, and passes the step and the Phone.setting value to the child as system
 * properties. It reads the merged output to the end and requires exit code 0. In the child,
 * takeStep signs in from the walkthrough and prints the screen it reached. It then calls the named
 * static step on that screen, so the step's own PHONE2 lines come after that first one.
 */
package com.ar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ar.talrolor.ui.PairingDispatchActivity;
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
 * servers. It signs in from the walkthrough, then hands the screen it reached to a step, a static
 * method "Class#method(Activity)" of a test class; what the step prints after "PHONE2 " comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondPhone {

    static List<String> run(String step, String fbId, String name, String gender) throws Exception {
        // surefire.test.class.path is used when it is set, and the JVM's own class path otherwise,
        // so the child loads the same test classes as this run.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-Dfacebook.standin=" + Phone.setting(fbId, name, gender), "-Dphone.step=" + step,
                "org.junit.runner.JUnitCore", SecondPhone.class.getName())
                .redirectErrorStream(true).start();
        List<String> said = new ArrayList<String>();
        StringBuilder output = new StringBuilder();
        // The output is read to its end before waitFor. A child that filled the pipe would
        // otherwise block and never exit. Because redirectErrorStream merges stderr into stdout,
        // this one stream is the only one that must be drained.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                output.append(line).append('\n');
                if (line.startsWith("PHONE2 ")) {
                    // substring(7) drops the seven-character "PHONE2 " prefix, so "PHONE2
                    // TimelineActivity" comes back as "TimelineActivity".
                    said.add(line.substring(7));
                }
            }
        }
        // JUnitCore exits with 0 only when the child's test passed. On any failure the message
        // carries the child's whole captured output.
        assertEquals("second phone failed:\n" + output, 0, p.waitFor());
        return said;
    }

    @Test
    public void takeStep() throws Exception {
        Activity screen = AppStartTest.launchAndFollow();
        screen.findViewById(R.id.btn_login).performClick();
        screen = Phone.follow(screen, 60);
        // A PairingDispatchActivity is followed once more, so the screen reported and handed to
        // the step is the one the dispatch leads to.
        if (screen instanceof PairingDispatchActivity) {
            screen = Phone.follow(screen, 60);
        }
        System.out.println("PHONE2 " + screen.getClass().getSimpleName());
        // "Class#method" splits into a class name and a method name. The method must take one
        // Activity, and it must be static, because invoke is given a null target. An exception
        // inside the step fails this test and so makes the child's exit code nonzero.
        String[] step = System.getProperty("phone.step").split("#");
        Class.forName(step[0]).getDeclaredMethod(step[1], Activity.class).invoke(null, screen);
    }
}
