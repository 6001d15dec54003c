/*
 * Checks how PropertyInit reads messenger.properties from the working directory. The test writes a
 * file holding only TOPIC_LIST and DEBUG into a temporary directory. It then runs this class's
 * main in a separate JVM with that directory as the working directory and compares the printed
 * values with the expected ones.
 */
package jms.pubsub.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyInitTest
{
	// Run in a JVM of its own, whose working directory holds the messenger.properties under test.
	public static void main(String[] args)
	{
		PropertyInit.initialize();
		// Prints the topics joined by commas, then the other five values separated by single
		// spaces, so the output can be compared as one exact string.
		System.out.print(String.join(",", PropertyInit.mTopicList) + " " + PropertyInit.mDebug + " "
				+ PropertyInit.mMessagePublishInterval + " " + PropertyInit.mProviderURL + " "
				+ PropertyInit.mResubRetryCount + " " + PropertyInit.mResubPingInterval);
	}

	@Test
	void eachKeyIsReadAsWrittenAndAKeyLeftOutTakesItsDefault(@TempDir Path dir) throws Exception
	{
		// The spaces around "=" and after the value check trimming: "first|second" must come back
		// as the two topics "first" and "second".
		Files.writeString(dir.resolve(PropertyInit.MESSENGER_PROPERTY_FILE), "TOPIC_LIST = first|second \nDEBUG=true\n");
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PropertyInitTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Error output is merged into this stream, so any exception text in the child JVM makes
		// the comparison fail. The output is read to its end before waitFor, so a full pipe cannot
		// stall the child.
		String read = new String(java.getInputStream().readAllBytes());
		java.waitFor();
		assertEquals("first,second true 10 remote://localhost:4447 30 1000", read);
	}
}
