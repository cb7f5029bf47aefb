package com.gallato.example;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredDataTcpBridge;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.stubs.DumpStoredDataProvider;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.impl.event.MessageData;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The README example: a race subscriber over the stubs/ stand-in, run from the project root. */
public class RaceExample implements IPositionListener, IRaceMessageListener, IRaceCompetitorListener {

	private static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	public void gotPosition(IRace race, UUID competitorId, long time, double lat, double lon) {
		System.out.printf("position %s %s %.4f %.4f%n", time(time), race.getEvent().getCompetitor(competitorId).getName(), lat, lon);
	}

	public void gotRaceMessage(IRace race, MessageData message) {
		System.out.println("race message " + time(message.getTime()) + " " + message.getText());
	}

	public void addRaceCompetitor(IRaceCompetitor rc) {
		System.out.println("race competitor " + rc.getCompetitor().getName() + " on route " + rc.getRoute().getName());
	}

	public void deleteRaceCompetitor(UUID competitorId) {
		System.out.println("race competitor deleted " + competitorId);
	}

	public static void main(String[] args) throws Exception {
		Logger.getLogger("").setLevel(Level.WARNING); // the library logs its connections at INFO
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the stored side: the bridge serves the dump through the stand-in, as the data store would
		IOService service = new IOService();
		ExecutorService executor = Executors.newCachedThreadPool();
		StoredDataTcpBridge bridge = new StoredDataTcpBridge(service, port, 4, 0, new DumpStoredDataProvider(new File("example/race.dump")), executor);
		bridge.start_accept();
		Thread thread = new Thread(service::run);
		thread.start();

		// the library user's side: live-uri comes from the parameters file, stored-uri gets the bridge's port
		IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory()
				.createRaceSubscriber(new File("example/race.txt").toURI(), null, new URI("tcp://127.0.0.1:" + port));
		RaceExample listener = new RaceExample();
		subscriber.subscribeRaceMessages(listener);
		subscriber.subscribeRaceCompetitor(listener);
		subscriber.subscribePositions(listener);
		subscriber.start();
		Thread.sleep(3500); // the replay of the dump takes under 3 s
		subscriber.stop();

		bridge.stopAccepts();
		service.add_custom_callback(service::stop); // runs after the bridge's stop
		thread.join();
		executor.shutdown();
	}
}
