package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	@Test
	public void connectsLogsInAndShowsTheServersMainMenu() throws Exception {
		awaitText("Стенд: главное меню");
	}
}
