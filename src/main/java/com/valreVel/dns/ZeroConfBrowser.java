/*
 * Browses a local network for mDNS/DNS-SD services over a UDP socket bound to a chosen local
 * address, and reports each resolved service to registered listeners. addListener records a (type,
 * listener) entry. bindSocket opens the socket and starts a thread that sends a PTR query for
 * every registered type. The first sent query starts receiveLoop, which answers each PTR reply
 * with an ANY query for the instance, then builds a ServiceInfo from SRV, TXT and A/AAAA records
 * and posts it to matching listeners. The listeners and services lists are each guarded by their
 * own monitor, and the socket and thread handles by lock.
 */
package com.valreVel.dns;

import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import com.valreVel.dns.record.A;
import com.valreVel.dns.record.AAAA;
import com.valreVel.dns.record.Data;
import com.valreVel.dns.record.PTR;
import com.valreVel.dns.record.SRV;
import com.valreVel.dns.record.TXT;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jmdns.ServiceEvent;

public class ZeroConfBrowser {
	private static final String TAG = "ZeroConfBrowser";
	/**
	 * Holds one entry per (type, listener) pair, deduplicated by ServiceListenerEntry.equals;
	 * every access synchronizes on this list.
	 */
	private ArrayList<ServiceListenerEntry> listeners = new ArrayList<ServiceListenerEntry>();
	/**
	 * Holds every service found so far, deduplicated by ServiceInfo.equals; every access
	 * synchronizes on this list.
	 */
	private ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
	private InetSocketAddress multicastAddress = null;
	/**
	 * Stays null until bindSocket succeeds; it is read and replaced only while holding lock.
	 */
	private DatagramSocket socket = null;
    /**
     * Each handle is non-null only while its thread runs; each thread clears its own handle under
     * lock so a later call can start a new one.
     */
    private Thread receiveThread = null, queryThread = null;
    private Random random = null;
	private Object lock = new Object();

	/**
	 * Describes one resolved service instance; properties maps keys to raw byte[] values, which
	 * getProperty and toString decode as UTF-8.
	 */
	public static class ServiceInfo {
		public String type, name;
		public int port;
		public InetAddress[] addresses;
		public Map properties;

		public ServiceInfo(NsdServiceInfo other) {
			this(other.getServiceType(), other.getServiceName(), other
					.getPort(), new InetAddress[] { other.getHost() }, other
					.getAttributes());
		}

		/**
		 * The type loses a trailing dot and the name loses a 12-character prefix ending in '@'; a
		 * null properties map becomes an empty HashMap, so properties is never null after
		 * construction.
		 */
		public ServiceInfo(String type, String name, int port,
				InetAddress[] addresses, Map properties) {
			this.type = stripTrailingDot(type);
			this.name = stripAtPrefix(name);
			this.port = port;
			this.addresses = addresses;

			if (properties != null)
				this.properties = new HashMap(properties);
			else
				this.properties = new HashMap();
		}

		/**
		 * Converts a JmDNS event, throwing IllegalArgumentException when the event has no
		 * addresses; only property names whose byte value is non-null are kept.
		 */
		public static ServiceInfo fromServiceEvent(ServiceEvent event) {
			javax.jmdns.ServiceInfo si = event.getInfo();
			String type = event.getType();
			String name = si.getName();
			int port = si.getPort();
			InetAddress[] addresses = si
					.getInetAddresses();

			if (addresses == null || addresses.length == 0)
				throw new IllegalArgumentException("no address");

			Map properties = new HashMap();

			for (Enumeration keys = si.getPropertyNames(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				byte[] value = si.getPropertyBytes(key);
				if (value != null)
					properties.put(key, value);
			}

			return new ServiceInfo(type, name, port, addresses, properties);
		}

		/**
		 * For example ".local" becomes "local", and a lone "." becomes the empty string.
		 */
		private static String stripLeadingDot(String str) {
			if (!str.startsWith("."))
				return str;

			if (str.length() > 1)
				return str.substring(1);
			else
				return "";
		}

		/**
		 * For example "_http._tcp." becomes "_http._tcp", and a lone "." becomes the empty string.
		 */
		private static String stripTrailingDot(String str) {
			if (!str.endsWith("."))
				return str;

			int length = str.length();

			if (length > 1)
				return str.substring(0, length - 1);
			else
				return "";
		}

		/**
		 * The match is exact and case-sensitive, so "printer.local" becomes "printer" but
		 * "printer.LOCAL" is unchanged.
		 */
		private static String stripLocalSuffix(String str) {
			final String localSuffix = ".local";

			if (!str.endsWith(localSuffix))
				return str;

			return str.substring(0, str.length() - localSuffix.length());
		}

		// drops a prefix that ends with an '@' at position 12
		private static String stripAtPrefix(String str) {
			// Only the first '@' is checked: "0123456789AB@Printer" has it at index 12 and becomes
			// "Printer", while any other position leaves the string unchanged.
			final int atPrefixLength = 13;
			int atPos = str.indexOf("@");
			if (atPos == atPrefixLength - 1 && str.length() > atPos) {
				str = str.substring(atPos + 1);
			}
			return str;
		}

		/**
		 * Returns null when the key is missing or the bytes cannot be decoded; a decoding error is
		 * logged.
		 */
		public String getProperty(String name) {
			if (properties != null) {
				byte[] valueData = (byte[]) properties.get(name);

				if (valueData != null)
					try {
						String str = new String(valueData, "UTF-8");
						return str;
					} catch (UnsupportedEncodingException ex) {
						Log.e(TAG, "encoding error", ex);
					}
			}

			return null;
		}

		public boolean matchesType(String other) {
			// might be like "blah.mac.local."
			// presumably it could even be punycode?
			// TODO: might get tripped up by a com.apple.test subdomain or something...
			other = stripLocalSuffix(stripTrailingDot(other));
			// Trace for type "_http._tcp.local" against "_http._tcp.local.": the other loses its
			// dot and then ".local" to give "_http._tcp", this type loses ".local" to give
			// "_http._tcp", and the two are equal.
			return stripLocalSuffix(stripLeadingDot(type)).equals(stripLeadingDot(other));
		}

		/**
		 * Two infos are equal when they share at least one address, have the same port and have
		 * matching types; name and properties are ignored, so services.contains treats a renamed
		 * instance on the same host and port as the same service.
		 */
		@Override
		public final boolean equals(Object o) {
			if (!(o instanceof ServiceInfo))
				return false;

			ServiceInfo other = (ServiceInfo)o;

			// check for overlapping addresses
			List<InetAddress> tmpAddresses = Arrays.asList(addresses);
			boolean foundAddress = false;

			for (InetAddress address : other.addresses) {
				if (tmpAddresses.contains(address)) {
					foundAddress = true;
					break;
				}
			}

			// TODO - use JmDNS replacement for ServiceInfo ?
			return foundAddress && port == other.port && matchesType(other.type);
		}

		/**
		 * Only an equal info may update this one; the properties are replaced only when the other
		 * has some, so an update with an empty TXT map keeps the current values.
		 */
		public void update(ServiceInfo other) {
			if (!this.equals(other))
				throw new IllegalStateException("invalid update info");

			this.name = other.name;
			if (other.properties.size() > 0) {
				properties.clear();
				properties.putAll(other.properties);
			}
		}

		/**
		 * Each property is appended as "key=value, " and the final ", " is cut off afterwards.
		 */
		@Override
		public final String toString() {
			StringBuilder propertiesBuild = new StringBuilder();

			if (properties != null) {
				for (Object key : properties.keySet()) {
					byte[] valueData = (byte[]) properties.get(key);
					if (valueData == null)
						continue;
					try {
						propertiesBuild.append(String.format("%s=%s, ", key,
								new String(valueData, "UTF-8")));
					} catch (UnsupportedEncodingException ex) {
						Log.e(TAG, "encoding error", ex);
					}
				}
			}

			// For example "a=1, " has length 5 and is cut to 3, giving "a=1"; an empty builder
			// stays at length 0.
			int length = propertiesBuild.length();
			if (length > 1)
				length -= 2;
			else
				length = 0;

			propertiesBuild.setLength(length);

			return String
					.format("ServiceInfo type=[%s] name=[%s] port=%d addresses=%s properties={ %s }",
							type, name, port, Arrays.toString(addresses),
							propertiesBuild.toString());
		}
	};

	/**
	 * Invoked through the entry's Handler, so it runs on the thread that owns that Handler's
	 * Looper rather than on the receive thread.
	 */
	public interface ServiceListener {
		void onService(ServiceInfo info);
	}

	/**
	 * Ties a listener to one service type; the no-argument Handler binds to the Looper of the
	 * thread that constructs the entry, so addListener must run on a thread that has a Looper.
	 */
	private static class ServiceListenerEntry {
		public String type;
		public ServiceListener listener;
		public Handler handler;
		public ArrayList<ServiceInfo> services;

		public ServiceListenerEntry(String type, ServiceListener listener) {
			this.type = type;
			this.listener = listener;
			this.handler = new Handler();
			this.services = new ArrayList<ServiceInfo>();

			// strip trailing dot in type
			if (this.type.length() > 1 && this.type.endsWith(".")) {
				this.type = this.type.substring(0, this.type.length() - 1);
			}
		}

		/**
		 * Equality uses only type and listener, which lets listeners.contains reject a duplicate
		 * registration.
		 */
		@Override
		public final boolean equals(Object o) {
			if (!(o instanceof ServiceListenerEntry))
				return false;

			ServiceListenerEntry entry = (ServiceListenerEntry) o;

			return type.equals(entry.type)
					&& listener.equals(entry.listener);
		}
	}

	/**
	 * Queries go to the standard mDNS IPv4 multicast group and port; random supplies the message
	 * IDs and falls back to the default SecureRandom when SHA1PRNG is unavailable.
	 */
	public ZeroConfBrowser() {
		multicastAddress = new InetSocketAddress("224.0.0.251", 5353);

		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException ex) {
			random = new SecureRandom();
		}
	}

	/**
	 * Returns the number of new entries added. For a type that already has a known service, those
	 * services are posted to the listener at once and no query is sent; the other new types are
	 * queried on a separate thread.
	 */
	public int addListener(String[] types, ServiceListener listener) {
		int count = 0;
		ArrayList<ServiceListenerEntry> newEntries = new ArrayList<ServiceListenerEntry>();
		for (String type : types) {
			ServiceListenerEntry newEntry = new ServiceListenerEntry(type, listener);
			synchronized (listeners) {
				if (!listeners.contains(newEntry)) {
					listeners.add(newEntry);
					count++;

					// TODO - surely there's a better way to handle
					// synchronization here???
					boolean needEntryQuery = true;

					synchronized (services) {
						// check for existing service with this type
						for (final ServiceInfo info : services) {
							// An exact string comparison: both sides have lost any trailing dot,
							// but ".local" and a leading dot are not normalized here.
							if (info.type.equals(newEntry.type)) {
								// match: add to queue
								newEntry.services.add(info);
								needEntryQuery = false;

								// then deliver on handler
								newEntry.handler.post(new Runnable() {
									@Override
									public void run() {
										newEntry.listener.onService(info);
									}
								});
							}
						}
					}

					if (needEntryQuery)
						newEntries.add(newEntry);
				} else {
					Log.d(TAG, "listener " + listener + " for type " + type
							+ " already added");
				}
			}
		}

		if (newEntries.size() > 0) {
			synchronized (lock) {
				// Without a socket no query is sent now; the next successful bindSocket runs
				// startQueryThread, which queries every registered type.
				if (socket != null)
					// send queries
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								sendQueries(newEntries.toArray(new ServiceListenerEntry[0]));
							} catch (Exception ex) {
								Log.e(TAG, "executeQuery error", ex);
							}
						}
					}).start();
			}
		}

		return count;
	}

	/**
	 * Rebinding to the same address keeps the current socket and returns true. Any other address
	 * closes the old socket first, and a null address just unbinds and returns true. Returns false
	 * when no port could be bound.
	 */
	public boolean bindSocket(InetAddress bindAddress) {
		synchronized (lock) {
			if (this.socket != null) {
				if (bindAddress != null
						&& bindAddress.equals(this.socket
								.getLocalAddress())) {
					Log.d(TAG, "already bound to " + bindAddress);
					return true;
				}

				this.socket.close();
				this.socket = null;
			}

			if (bindAddress == null) {
				// nothing to bind
				return true;
			}

			// try ports upwards from startPort until one can be bound
			final int startPort = 7000;
			final int maxPort = 65000;
			int port = startPort;

			// 5 second timeout on receive
			final int timeout = 5 * 1000;

			// If port 7000 is in use, the exception moves on to 7001, and so on; the loop stops at
			// the first success or when port reaches 65000.
			do {
				try {
					socket = new DatagramSocket(port, bindAddress);
				} catch (Exception ex) {
					++port;
				}
			} while (socket == null && port < maxPort);

			if (socket != null) {
				try {
					// The timeout makes receive throw SocketTimeoutException after 5 quiet
					// seconds, which ends receiveLoop.
					socket.setSoTimeout(timeout);
				} catch (SocketException ex) {
					Log.e(TAG, "set timeout error", ex);
					// but carry on anyway
				}

				startQueryThread();
				return true;
			}

			return false;
		}
	}

	/**
	 * Sends at most one query per distinct type, even when several listeners share it; a failure
	 * for one type is logged and the rest are still sent.
	 */
	private void sendQueries(ServiceListenerEntry[] listeners) {
		ArrayList<String> queriedTypes = new ArrayList<String>();
		for (ServiceListenerEntry entry : listeners) {
			try {
				// send a query for type in entry
				if (!queriedTypes.contains(entry.type)) {
					queriedTypes.add(entry.type);
					sendQuery(entry);
				}
			} catch (Exception ex) {
				Log.e(TAG, "executeQuery error", ex);
			}
		}
	}

	/**
	 * Builds a single-question PTR/IN message with a random ID and multicasts it from the bound
	 * socket.
	 */
	private void sendQuery(ServiceListenerEntry entry) throws IOException {
		Question[] questions = new Question[1];
		Question q = new Question();
		questions[0] = q;
		q.setRecordClass(Record.CLASS.IN);
		q.setType(Record.TYPE.PTR);
		q.setName(entry.type);
		DNSMessage m = new DNSMessage();
		m.setQuestions(questions);
		m.setId(random.nextInt());

		byte[] packetData = m.toByteArray();
		DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
		packet.setSocketAddress(multicastAddress);

		synchronized (lock) {
			if (socket != null) {
				socket.send(packet);
				// The receive thread starts lazily on the first send and is restarted here after a
				// timeout has ended it.
				if (receiveThread == null) {
					receiveThread = new Thread(receiveLoop);
					receiveThread.start();
				}
			} else
				Log.d(TAG, "no socket for send");
		}
	}

	public boolean isBoundTo(InetAddress inetAddr) {
		synchronized (lock) {
			return this.socket != null && inetAddr != null
					&& inetAddr.equals(this.socket.getLocalAddress());
		}
	}

	public void startQueryThread() {
		// run queries
		synchronized (lock) {
			// While a query thread is already running this call does nothing, so its snapshot of
			// listeners is the only one queried.
			if (queryThread == null) {
				queryThread = new Thread(new Runnable() {
					@Override
					public void run() {
						ServiceListenerEntry[] allEntries;
						synchronized (listeners) {
							// send queries for all listener types on creation
							allEntries = listeners.toArray(new ServiceListenerEntry[0]);
						}

						// run queries
						sendQueries(allEntries);

						// Clearing the handle under lock lets a later bindSocket start a fresh
						// query pass.
						synchronized (lock) {
							// clear thread handle
							queryThread = null;
						}
					}
				});

				queryThread.start();
			}
		}
	}

	/**
	 * Returns false when the entry is not registered. When no other entry of the same type
	 * remains, the services delivered to this entry are removed from the shared list, matched by
	 * ServiceInfo.equals. The entry's own list is cleared either way.
	 */
	private boolean removeListener(ServiceListenerEntry entry) {
		// TODO - more efficient way? (keep dictionary of type => count ?)
		boolean needsDelete = true;

		synchronized (listeners) {
			if (!listeners.contains(entry)) {
				Log.d(TAG, "listener " + entry.listener + " for type "
						+ entry.type + " does not exist");
				return false;
			}

			listeners.remove(entry);

			// see if type is still needed
			for (ServiceListenerEntry other : listeners) {
				if (other.type.equals(entry.type)) {
					needsDelete = false;
					break;
				}
			}
		}

		if (needsDelete) {
			// type no longer needed: clear services
			synchronized (services) {
				for (ServiceInfo info : entry.services)
					services.remove(info);
			}
		}

		entry.services.clear();

		return true;
	}

	/**
	 * removeListener locks listeners again while this method holds that lock; this works because
	 * Java monitors are reentrant.
	 */
	public int removeAllListeners() {
		int count = 0;

		synchronized (listeners) {
			// make a copy so we don't modify during iteration
			ServiceListenerEntry[] listenersCopy = listeners
					.toArray(new ServiceListenerEntry[0]);

			for (ServiceListenerEntry entry : listenersCopy) {
				boolean removed = removeListener(entry);
				if (removed)
					++count;
			}
		}

		return count;
	}

	/**
	 * Runs until the thread is interrupted, which happens on a receive timeout or when no socket
	 * is bound; packet and buf are reused for every message.
	 */
	private Runnable receiveLoop = new Runnable() {
		@Override
		public void run() {
			// max mDNS udp packet size is 9000 bytes
			byte[] buf = new byte[9000 - 28]; // -28 for IP and UDP headers
			Thread thread = Thread.currentThread();

			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			while (!thread.isInterrupted()) {
				// when socket is reused, packet length is set to
				// length of previous buffer; reset before packet usage
				packet.setData(buf, 0, buf.length);

				try {
					DatagramSocket tmpSocket;

					synchronized (lock) {
						tmpSocket = socket;
					}

					// TODO - network timeout till we stop running receive?
					if (tmpSocket != null)
						tmpSocket.receive(packet);
					else {
						Log.d(TAG, "no socket for receive");
						thread.interrupt();
						continue;
					}

					DNSMessage m = DNSMessage.parse(buf);

					Question[] questions = m.getQuestions();
					// Messages with zero questions or several questions are skipped entirely.
					if (questions.length != 1) {
						Log.d(TAG, "query has unexpected question count");
						continue;
					}

					// For example, with question "_http._tcp.local" a PTR to
					// "Printer._http._tcp.local" is followed by an ANY query for that name, whose
					// reply is handled by the else branch below; PTRs to other types are skipped.
					if (questions[0].getType() == Record.TYPE.PTR) {
						// send ANY queries for PTR entries
						// TODO - filter results from
						// m.getAdditionalResourceRecords() as well
						Record[] answers = m.getAnswerResourceRecords();
						for (Record rr : answers) {
							Data data = rr.getData();
							if (data instanceof PTR) {
								PTR ptr = (PTR) data;
								String type = ptr.getDomain(), questionName = questions[0].getName();
								// should avoid question/answer loops
			    				if (!type.endsWith(questionName)) {
				    				Log.d(TAG, String.format("skipping PTR %s (type is not %s)", type, questionName));
				    				continue;
				    			}

								// send query for type
								Question[] newQuestions = new Question[1];
								Question q = new Question();
								newQuestions[0] = q;
								q.setRecordClass(Record.CLASS.IN);
								q.setType(Record.TYPE.ANY);
								q.setName(type);

								DNSMessage output = new DNSMessage();
								output.setQuestions(newQuestions);
								output.setId(random.nextInt());

								byte[] newPacketData = output.toByteArray();
								// Reusing the receive packet for sending is allowed because its
								// data is reset to buf at the top of the loop.
								packet.setData(newPacketData, 0, newPacketData.length);
								packet.setSocketAddress(multicastAddress);

								synchronized (lock) {
									if (socket != null)
										socket.send(packet);
									else
										Log.d(TAG, "no socket for send");
								}
							}
						}

					} else {
						// pull out records for test
						ArrayList<Record> allAnswers = new ArrayList<Record>();
						allAnswers.addAll(Arrays.asList(m.getAnswerResourceRecords()));
						allAnswers.addAll(Arrays.asList(m.getAdditionalResourceRecords()));

						ArrayList<InetAddress> allAddresses = new ArrayList<InetAddress>();
						SRV srvData = null;
						TXT txtData = null;
						String fullName = null;
						boolean hasIPv4 = false;
						// The first SRV supplies the port and full name and the first TXT supplies
						// the properties, while every A and AAAA record adds an address; hasIPv4
						// becomes true once any IPv4 address is seen.
						for (Record rr : allAnswers) {
							Data data = rr.getData();

							if (srvData == null && data instanceof SRV) {
								srvData = (SRV) data;
								fullName = rr.getName();
							} else if (txtData == null
									&& data instanceof TXT) {
								txtData = (TXT) data;
							} else if ((data instanceof A)
									|| (data instanceof AAAA)) {
								InetAddress inet = InetAddress
										.getByAddress(data.getBytes());
								if (!hasIPv4) {
									hasIPv4 = inet instanceof Inet4Address;
								}
								allAddresses.add(inet);
							}
						}

						// name should be formatted as: name.type.
						String type = null, name = null;
						if (fullName != null) {
							// The name is split at its first dot, so "Printer._http._tcp.local"
							// gives name "Printer" and type "_http._tcp.local"; a name with no dot
							// is logged and the message is dropped.
							int dotPos = fullName.indexOf('.');
							if (dotPos != -1 && fullName.length() != dotPos) {
								type = fullName.substring(dotPos + 1);
								name = fullName.substring(0, dotPos);
							} else {
								Log.e(TAG, "invalid srv name: " + fullName);
								continue;
							}
						}

						if (srvData != null 
								&& type != null
								&& allAddresses.size() > 0
								// listeners need IPv4, errors are thrown on IPv6 events
								// TODO - support IPv6-only subnets (needs JmDNS replacement for ServiceInfo)
								&& hasIPv4
								) {
							final ServiceInfo info = new ServiceInfo(
									type, name, srvData.getPort(),
									allAddresses.toArray(new InetAddress[0]),
									txtData != null ? txtData.getMap() : null);

							// An equal service that is already stored is kept as it is and is not
							// updated.
							synchronized (services) {
								// check if service already exists
								if (!services.contains(info)) {
									services.add(info);
								}
							}

							synchronized (listeners) {
								// look for matching listeners
								for (final ServiceListenerEntry entry : listeners) {
									// Types must match exactly, and an entry's services list
									// ensures each entry gets an equal service only once.
									if (entry.type.equals(type)
											&& !entry.services.contains(info)) {
										// match: add to queue
										entry.services.add(info);

										// then deliver on handler
										entry.handler
												.post(new Runnable() {
													@Override
													public void run() {
														entry.listener
																.onService(info);
													}
												});
									}
								}
							}
						}
					}
				} catch (java.net.SocketTimeoutException ex) {
					// A receive timeout ends the loop; other errors, such as parse or IO failures,
					// are logged and the loop keeps receiving.
					thread.interrupt();
				} catch (Exception ex) {
					Log.e(TAG, "socket error", ex);
				}
			}

			// clear thread handle
			synchronized (lock) {
				// Clearing the handle lets the next sendQuery start a new receive thread.
				receiveThread = null;
			}
		}
	};
}
