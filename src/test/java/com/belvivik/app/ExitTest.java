package com.belvivik.app;

import static com.belvivik.app.ProgramLife.*;
import static com.belvivik.app.RunningProgram.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit ends the MIDlet: MicroEmulator then runs its own launcher, and the program can be started again. */
public class ExitTest {

	@BeforeClass
	public static void startProgramAlone() throws Exception {
		keepOutput();
		startMidlet();
	}

	@Test
	public void exitInTheNoServerDialogAndInTheMainMenuEndTheMidlet() throws Exception {
		awaitText("Сервер не отвечает");
		Object first = app();
		tap("выход");
		awaitEnd(first);
		startServer();
		startAgain();
		awaitText("Стенд: главное меню");
		Object second = app();
		key(SOFT_RIGHT);
		awaitEnd(second);
	}
}
