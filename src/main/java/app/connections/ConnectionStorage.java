/*
 * Persists the connection list and the selected index to the "connections" file in the app's files
 * directory. saveConnections serializes the list, encrypts it when it can, and stores it with the
 * index and an encryption flag as byte arrays in a serialized HashMap; loadConnections undoes
 * those steps and appends the result to the caller's list. Lists written in the two older formats
 * are converted to CConnectionInfo while loading. Failures are caught and swallowed in both
 * directions.
 */
package app.connections;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.storage.SecureStorage;
import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;

public abstract class ConnectionStorage extends SecureStorage {

	// Converts connection lists saved in older formats to CConnectionInfo objects
	private static Object deserializeConnections (byte[] data) {

		Object object = null;
		List<CConnectionInfo> connections = null;

		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// CompatObjectInputStream lets the old class names resolve to ConnectionV1 and
			// ConnectionV2; a failed read leaves object null.
			object = new CompatObjectInputStream(bais).readObject();

		} catch (Exception e) {
		}

		if (object != null && object instanceof ArrayList) {

			ArrayList list = (ArrayList)object;

			if (list.size() > 0) {

				// The first element decides the format and every element is then read as that
				// type; an empty list skips conversion and is returned as it is.
				if (list.get(0) instanceof ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1.ConnectionV1) {

					connections = new ArrayList<CConnectionInfo>();
					Iterator<ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1.ConnectionV1>
						listIterator = (Iterator<ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1.ConnectionV1>)list.iterator();

                    while (listIterator.hasNext()) {

                        ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1.ConnectionV1 saved =
							listIterator.next();

                        connections.add(new CConnectionInfo(
                            saved.name,
                            saved.host,
                            saved.user,
                            saved.getAliases().get(0),
                            saved.getPorts().get(0).intValue()
                        ));

                    }

				} else if (list.get(0) instanceof ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2.ConnectionV2) {

					connections = new ArrayList<CConnectionInfo>();
					Iterator<ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2.ConnectionV2>
						listIterator = (Iterator<ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2.ConnectionV2>)list.iterator();

                    while (listIterator.hasNext()) {

                        ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2.ConnectionV2 saved =
							listIterator.next();

                        connections.add(new CConnectionInfo(
                            saved.name,
                            saved.host,
                            saved.user,
                            saved.getAliases().get(0),
                            saved.getPorts().get(0).intValue()
                        ));

                    }

				}

			}

		}

		// A list in neither old format, such as one already holding CConnectionInfo, comes back as
		// the deserialized object itself.
		return (connections != null && connections.size() > 0 ? connections : object);

	}

	/**
	 * connections is filled only if it is an ArrayList, and currentConnection needs at least one
	 * slot for the stored index.
	 */
	public static void loadConnections (android.content.Context context, List connections, int[] currentConnection) {

		byte[] data = readFile(context.getFilesDir(), "connections");

		if (data == null || data.length == 0)
			return;

		Object object = deserialize(data);

		if (object != null && object instanceof HashMap) {

			try {

				HashMap map = (HashMap)object;
				byte[] outerConnection = (byte[])map.get("Connections");
				byte[] idx = (byte[])map.get("CurrentConnection");
				byte[] encrypted = (byte[])map.get("AreConnectionsEncrypted");

				if (outerConnection != null && outerConnection.length > 0) {

					// The flag is the single byte saveConnections wrote; 1 means the list must be
					// decrypted first, and a failed decryption ends the load.
					if (encrypted != null && encrypted[0] > 0) {

						outerConnection = decrypt(outerConnection);

						if (outerConnection == null)
							return;

					}

					object = deserializeConnections(outerConnection);

					if (object != null && connections instanceof ArrayList) {

						try {
							connections.addAll((ArrayList)object);
							currentConnection[0] = java.nio.ByteBuffer.wrap(idx).getInt();
						} catch (Exception e) {
							connections = new ArrayList();
						}

					}

				}

			} catch (Exception e) {
			}

		}

	}

	public static void saveConnections (android.content.Context context, List connections, int currentConnection) {

		byte[] connectionsBytes = serialize(connections);
		// If encryption fails, the plain bytes are stored with the flag set to 0, so loading still
		// works.
		byte[] encryptedBytes = encrypt(connectionsBytes);
		boolean isEncrypted = (encryptedBytes != null);
		// ByteBuffer writes big-endian, so index 3 becomes {0, 0, 0, 3}, and loadConnections reads
		// it back with getInt.
		byte[] idx = java.nio.ByteBuffer.allocate(4).putInt(currentConnection).array();
		HashMap map = new HashMap();

		// If the list cannot be serialized the map stays empty and nothing is written, so any
		// existing file is kept.
		if (connectionsBytes != null) {

			map.put("CurrentConnection", idx);

			if (isEncrypted) {
				map.put("Connections", encryptedBytes);
				map.put("AreConnectionsEncrypted", new byte[] {1});
			} else {
				map.put("Connections", connectionsBytes);
				map.put("AreConnectionsEncrypted", new byte[] {0});
			}

		}

		if (map.size() > 0) {

			byte[] data = serialize(map);

			if (data == null)
				return;

			writeFile(data, context, "connections");

		}

	}

}
