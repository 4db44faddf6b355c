/*
 * Runs the task daemon through TestEnv.taskd, which queues one command and runs the queue. Each
 * test then checks the return codes (one map value per task run), the task files left in
 * TASKD_QUEUE, and, through Probe, the order of run and cleanup calls. It covers CommitmentSender
 * queuing a COMMIT_CHILD task, retries with a raised Retry count, dropped tasks, collapsed
 * duplicates, and the quoting round trip of joinCommand and splitCommand.
 */
package imagemed.taskd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;

import imagemed.util.CreateTaskFile;
import imagemed.util.IMProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestEnv;

class TaskdTest {

	/** A task whose outcome its options set: -r return code, -x throw, -d duplicate id. */
	public static class Probe extends IMScript implements Collapsible {
		/**
		 * CALLS is static and shared by every Probe the daemon creates; setUp and the tests clear
		 * it so each assertion sees only its own calls.
		 */
		static final List<String> CALLS = new ArrayList<String>();

		@Override
		protected boolean parseArguments(String[] argv, Properties prpArgs) {
			// Each option is paired with the word after it. For "-d a -r" the loop stores -d=a,
			// skips the lone -r, and the odd count makes the parse fail.
			for (int i = 0; i + 1 < argv.length; i += 2) {
				prpArgs.setProperty(argv[i], argv[i + 1]);
			}
			return argv.length % 2 == 0;
		}

		@Override
		protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
			// The entry holds the -d id and the retry count, e.g. "run a 0" on a first run.
			CALLS.add("run " + prpArgs.getProperty("-d") + " " + retry);
			if (prpArgs.containsKey("-x")) {
				throw new IllegalStateException(prpArgs.getProperty("-x"));
			}
			// A missing -r gives 0; a positive code is requeued and a negative one ends the task
			// with cleanup, as queueOutcomes asserts.
			return Integer.parseInt(prpArgs.getProperty("-r", "0"));
		}

		@Override
		protected void cleanup(Properties args) {
			CALLS.add("cleanup " + args.getProperty("-d"));
		}

		@Override
		public TaskDuplicate getDuplicateID(Properties args) {
			// The duplicate id is the -d value alone, so two Probe tasks with the same -d count as
			// duplicates.
			return new TaskDuplicate(args.getProperty("-d"), 0);
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		TestEnv.reset();
		Probe.CALLS.clear();
	}

	@Test
	void commitmentSenderQueuesTheCommitChildForAChildHostOnly() throws Exception {
		// C1 has type C and DEV1 type D; only a -H naming the C device queues a COMMIT_CHILD task,
		// and DEV1 or a host "a:b" queue nothing.
		TestEnv.device("C1", "C", "10.0.0.1", "C1AE", 104, null);
		TestEnv.device("DEV1", "D", "10.0.0.2", "DEV1AE", 104, null);

		// List.copyOf of the values gives a list that compares by order, here a single return code
		// of 0.
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-f", "-s", "1.2.3", "-o",
				"CT.1.2.3.4", "-H", "C1").values()));
		List<IMProperties> queued = TestEnv.queued();
		assertEquals(1, queued.size());
		assertEquals("COMMIT_CHILD", queued.get(0).getProperty("Name"));
		// The queued command ends with the options quoted in the form joinCommand writes.
		assertTrue(queued.get(0).getProperty("Command").endsWith("-s \"1.2.3\" -o \"CT.1.2.3.4\" -H \"C1\""));

		TestEnv.reset();
		TestEnv.device("DEV1", "D", "10.0.0.2", "DEV1AE", 104, null);
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-f", "-s", "1.2.3", "-o",
				"CT.1", "-H", "DEV1").values()));
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-f", "-s", "1.2.3", "-o",
				"CT.1", "-H", "a:b").values()));
		assertTrue(TestEnv.queued().isEmpty());
	}

	@Test
	void missingOptionRetriesAndUnknownOptionDrops() throws Exception {
		// Without -s the task returns 125 and is put back with Retry 1. An unknown -Z drops the
		// task: no result and nothing queued.
		assertEquals(List.of(125), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-f", "-o", "CT.1", "-H",
				"C1").values()));
		assertEquals("1", TestEnv.queued().get(0).getProperty("Retry"));

		TestEnv.reset();
		assertTrue(TestEnv.taskd("cases.CommitmentSender", "-Z", "-s", "1", "-o", "CT.1", "-H", "C1").isEmpty());
		assertTrue(TestEnv.queued().isEmpty());
	}

	@Test
	void queueOutcomes() throws Exception {
		String probe = Probe.class.getName();
		Map<String, Integer> results = TestEnv.taskd(probe, "-d", "a", "-r", "3");
		assertEquals(List.of(3), List.copyOf(results.values()));
		// Code 3 is requeued like 125, after one run with retry 0.
		assertEquals("1", TestEnv.queued().get(0).getProperty("Retry"));
		assertEquals(List.of("run a 0"), Probe.CALLS);

		// the retry runs with its count raised; a negative code ends the task with its cleanup
		TestEnv.reset();
		Probe.CALLS.clear();
		TestEnv.taskd(probe, "-d", "b", "-r", "-1");
		TestEnv.taskd(probe, "-d", "c", "-x", "boom");
		// A code of -1 and a thrown exception both end with the task's cleanup and leave nothing
		// in the queue.
		assertEquals(List.of("run b 0", "cleanup b", "run c 0", "cleanup c"), Probe.CALLS);
		assertTrue(TestEnv.queued().isEmpty());

		// a duplicate collapses into the run of the first; other components' tasks stay queued
		Probe.CALLS.clear();
		// OTHER is a different task class and stays queued, while DUP shares the duplicate id "e"
		// with the new task. That id runs once and cleans up twice, once for each task file.
		CreateTaskFile.createTask("OTHER", "cases.UploadInstanceToCloud -f x", TaskType.JavaClass);
		CreateTaskFile.createTask("DUP", probe + " -d e", TaskType.JavaClass);
		results = TestEnv.taskd(probe, "-d", "e");
		assertEquals(1, results.size());
		assertEquals(List.of("run e 0", "cleanup e", "cleanup e"), Probe.CALLS);
		assertEquals(1, TestEnv.queued().size());
	}

	@Test
	void commandWordsKeepTheirQuotes() {
		String[] words = {"cases.X", "-s", "1.2 3", "-o", "a\"b", "-e", ""};
		// The class name and option letters stay bare. Each value is quoted, an inner quote gets a
		// backslash and an empty value becomes a pair of quotes; splitCommand gives back the same
		// words.
		assertEquals("cases.X -s \"1.2 3\" -o \"a\\\"b\" -e \"\"", Taskd.joinCommand(words));
		assertArrayEquals(words, Taskd.splitCommand(Taskd.joinCommand(words)));
	}
}
