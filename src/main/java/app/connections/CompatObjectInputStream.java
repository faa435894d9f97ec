package app.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads stored connection lists whose class names differ from the current ones by mapping those
 * names onto compatibility classes.
 */
public final class CompatObjectInputStream extends ObjectInputStream {

	public CompatObjectInputStream (InputStream in) throws IOException {
		super(in);
	}

	// Maps class names written by older app versions to their compatibility classes
	@Override
	protected Class resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {

		// The names must equal the stream's class descriptors exactly; any other name resolves
		// normally.
		if (desc.getName().equals("d.a.a.b.g.b.a")) {
			return ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1.ConnectionV1.class;
		}

		if (desc.getName().equals("ru.jaldarel.ascmanager.b.g.b.a")) {
			return ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2.ConnectionV2.class;
		}

		return super.resolveClass(desc);

	}

	// The stream's descriptor keeps the old class name, which ObjectInputStream does not bind to a
	// class of another name; the mapped classes are read with their own descriptor instead
	@Override
	protected ObjectStreamClass readClassDescriptor () throws IOException, ClassNotFoundException {

		ObjectStreamClass desc = super.readClassDescriptor();
		Class cls = resolveClass(desc);

		return (cls.getName().equals(desc.getName()) ? desc : ObjectStreamClass.lookup(cls));

	}

}
