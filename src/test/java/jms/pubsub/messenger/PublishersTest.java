/*
 * With no broker started, the test passes only if Publishers.run returns by itself.
 * assertTimeoutPreemptively stops it and fails the test after 90 seconds.
 */
package jms.pubsub.messenger;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class PublishersTest
{
	@Test
	void withoutABrokerPublishersEndsAfterTenFailures()
	{
		PropertyInit.initialize();
		assertTimeoutPreemptively(Duration.ofSeconds(90), () -> new Publishers().run());
	}
}
