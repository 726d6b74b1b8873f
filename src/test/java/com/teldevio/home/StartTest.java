package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.ServerConnection;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void logsInAndOpensMain() {
        MainActivity main = logInAsDemo();
        assertNotNull(main);
        assertEquals("0", ServerConnection.UserPF.readLogin());
    }
}
