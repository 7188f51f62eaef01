package com.belvivik.app;

import static com.belvivik.app.ProgramLife.*;
import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program started while no server listens. */
public class NoServerTest {

	@BeforeClass
	public static void startProgramAlone() throws Exception {
		keepOutput();
		startMidlet();
	}

	@Test
	public void afterFiveFailedConnectsTheDialogOffersToRetryAndGoesOnceTheServerAnswers() throws Exception {
		awaitText("Сервер не отвечает");
		assertTrue(screenText().contains("выход"));
		assertTrue((Boolean) get("RenderCanvas", "overlayVisible"));
		Object splash = get(app(), "connectScreen");   // under the dialog, at 20 % a step: 0 disconnected, 40 connecting
		assertTrue(onScreen(splash) && (Integer) get(splash, "progress") % 40 == 0 && (Integer) get(splash, "progress") <= 40);
		choose("попробовать еще");
		await("the dialog to close", () -> !screenText().contains("Сервер не отвечает"));
		awaitText("Сервер не отвечает");
		// a user icon asked for while the link is down (a private chat opening) is asked again after the login
		call("ProtocolSender", "registerListener", 1002, app());
		startServer();
		awaitText("Стенд: главное меню");
		assertFalse(screenText().contains("Сервер не отвечает"));
		assertFalse((Boolean) get("RenderCanvas", "overlayVisible"));
		awaitLog("", "<- 1/5 [1002]");
	}
}
