/*
 * Routes named UI events, each carrying an XML details string, to handlers and returns an XML
 * acknowledgement. setup_event must run first: it fills the shared static list with one anonymous
 * subclass per event path, and until then event returns null for every name. Handlers that need
 * their details parse them with XmlDocument. Details that fail to parse leave an empty document,
 * so every lookup falls back to its default or null. Most handlers then write static TalkApi
 * fields, hand the document to LightController, or post an event on the default EventBus.
 */
package com.ixdavo.v700;

import com.lannorel.lannorel_902x_android.model.ConnectionEvent;
import com.lannorel.lannorel_902x_android.model.MessageEvent;
import com.lannorel.lannorel_902x_android.model.TalkEvent;
import com.lannorel.lannorel_902x_android.data.LightController;
import com.lannorel.lannorel_902x_android.data.Logger2;
import com.lannorel.lannorel_902x_android.data.TalkApi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class UiEventHandler {
	private static Logger logger = Logger.getLogger("devent");
	/**
	 * Path this handler answers; event compares it with equals, so matching is exact and
	 * case-sensitive.
	 */
	private String eventName;
	protected EventBus eventBus = null;
	/**
	 * Shared by all handlers; null until setup_event runs, and each later call to setup_event
	 * replaces it with a fresh list.
	 */
	private static List<UiEventHandler> handlers = null;

	private UiEventHandler(String event) {
		eventName = event;
		// EventBus.getDefault gives every handler the same bus, so subclasses post through this
		// field without looking it up.
		eventBus = EventBus.getDefault();
	}

	/**
	 * Base reply for a handler that does not override it; every handler that setup_event registers
	 * overrides it.
	 */
	public String process(String details) {
		return "ok";
	}

	/**
	 * The reply is parsed only if it has 16 or more characters; otherwise the document starts
	 * empty and setInt creates params/resultCode holding the code. Every call here passes null, so
	 * the result is a fresh document whose params element holds only resultCode 200. If a parsed
	 * reply already had a resultCode element, the code would be appended as a further text node
	 * rather than replacing its text.
	 */
	private static String dmsgAcknowledge(int code, String reply) {
		XmlDocument doc = new XmlDocument();
		doc.parse(reply);
		doc.setInt("/params/resultCode", code);
		return doc.toString();
	}

	/**
	 * Linear search in registration order: the first handler whose path equals event_name wins, so
	 * a duplicate path registered later is never reached. Returns null when no handler matches or
	 * setup_event has not run; a null event_name throws NullPointerException at equals.
	 */
	static String event(String event_name, String event_details) {
		if (handlers != null) {
			Iterator<UiEventHandler> iterator = handlers.iterator();
			while (iterator.hasNext()) {
				UiEventHandler handler = iterator.next();
				String name = handler.eventName;
				if (event_name.equals(name)) {
					return handler.process(event_details);
				}
			}
		}
		return null;
	}

	public static void setup_event() {
		// Replacing the list drops handlers from an earlier call instead of adding duplicates.
		handlers = new LinkedList<UiEventHandler>();
		UiEventHandler e = new UiEventHandler("/ui/talk/start") {
			@Override
			public String process(String details) {
				// callMode is set before the post; host is null when details lack /params/host or
				// have fewer than 16 characters.
				TalkApi.callMode = 0;
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				final String host = doc.getText("/params/host");
				eventBus.post(new TalkEvent(1, host));
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/talk/stop") {
			@Override
			public String process(String details) {
				try {
					// Waits 100 ms before posting; an interrupt is printed, the post still
					// happens, and the thread's interrupt flag is left cleared.
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				eventBus.post(new TalkEvent(4));
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/talk/play") {
			@Override
			public String process(String details) {
				// Unlike /ui/talk/start, sets call mode 1 and posts TalkEvent(3) without a host.
				TalkApi.callMode = 1;
				eventBus.post(new TalkEvent(3));
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/slave/device") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				// A missing result code, or one of 11 or more characters, defaults to 0 and yields
				// ConnectionEvent(false).
				int code = doc.getInt("/params/resultCode", 0);
				// Only a code of exactly 200 posts ConnectionEvent(true); 404, for example, posts
				// false.
				ConnectionEvent slave = (code == 200) ? new ConnectionEvent(true) : new ConnectionEvent(false);
				eventBus.post(slave);
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/sip/register") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				int reg = doc.getInt("/params/register", 0);
				if (reg == 0) {

				}
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/sip/result") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				// Stored straight into TalkApi.displayMode with no event posted; a missing element
				// stores 0.
				TalkApi.displayMode = doc.getInt("/params/result", 0);
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/security/data") {
			@Override
			public String process(String details) {
				// Details are not read here or for /ui/mcu/io; both handlers only acknowledge with
				// 200.
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/mcu/io") {
			@Override
			public String process(String details) {
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/sip/query") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				// Fills url and mode only while url is null, so the first query that carries a URL
				// sticks and later ones are only logged. A query without /params/url sets url to
				// null again, which leaves the next query free to fill it.
				if(TalkApi.state.sip.url == null) {
					TalkApi.state.sip.url = doc.getText("/params/url");
					TalkApi.state.sip.mode = doc.getInt("/params/mode", 0);
				}
				logger.info("/ui/sip/query " + TalkApi.state.sip.url);
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/device/query") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				// Same first-wins rule: name and ip are taken together while name is null, so ip
				// is never updated on its own.
				if(TalkApi.state.device.name == null) {
					TalkApi.state.device.name = doc.getText("/params/name");
					TalkApi.state.device.ip = doc.getText("/params/ip");
				}
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/sip/ringing") {
			@Override
			public String process(String details) {
				// Sets call mode 1 and posts TalkEvent(1) without a host, whereas /ui/talk/start
				// posts code 1 with a host and mode 0.
				TalkApi.callMode = 1;
				eventBus.post(new TalkEvent(1));
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/smart/conf") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				// The whole parsed document is handed to LightController.loadZones, and it is
				// empty if details failed to parse.
				LightController.loadZones(doc);
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/smart/data") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				LightController.applyLevels(doc);
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);

		e = new UiEventHandler("/ui/center/text") {
			@Override
			public String process(String details) {
				XmlDocument doc = new XmlDocument();
				doc.parse(details);
				// seq defaults to 0 when absent, so alerts without a sequence are all added with
				// seq 0.
				int seq = doc.getInt("/params/seq", 0);
				String data = doc.getText("/params/data");
				// An absent or empty data element raises neither an alert nor a message event.
				if (data != null) {
					Logger2.getInstance().addAlert(seq, data);
					eventBus.post(new MessageEvent(data));
				}
				return dmsgAcknowledge(200, null);
			}
		};
		handlers.add(e);
	}
}
