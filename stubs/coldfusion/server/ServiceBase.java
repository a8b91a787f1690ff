// Stand-in for the host server's service base: lifecycle and the XML settings file of a service.
package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ServiceBase {
	private boolean firstLoad = true;
	private boolean started;

	// The first-load flag stays true until the second start begins.
	public void start() throws ServiceException {
		if (started) {
			firstLoad = false;
		}
		load();
		started = true;
	}

	public void stop() throws ServiceException {
	}

	public void restart() throws ServiceException {
		stop();
		start();
	}

	public void load() throws ServiceException {
	}

	public void store() throws ServiceException {
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	// The stand-in host does not watch settings files for outside changes.
	public void setEnableWatch(boolean enableWatch) {
	}

	public void setWatchFile(File watchFile) {
	}

	protected Object deserialize(File file) throws ServiceException {
		return deserialize(file, false);
	}

	// One file holds both the local and the shared settings, so local reads the same file.
	protected Object deserialize(File file, boolean local) throws ServiceException {
		try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null,
				ServiceBase.class.getClassLoader())) {
			return in.readObject();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	protected void serialize(Object data, File file) throws ServiceException {
		serialize(data, file, true);
	}

	// The flag and the changed key/value are for the host's change notification; one file is written either way.
	protected void serialize(Object data, File file, boolean notify) throws ServiceException {
		serialize(data, file, notify, null, null, null);
	}

	protected void serialize(Object data, File file, boolean notify, Object key, Object value, Object oldValue) throws ServiceException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(data);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}
}
