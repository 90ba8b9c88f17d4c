package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.garranor.Garranor;

/**
 * Keeps the contacts and groups, shows them in an implicit List and persists them to the record
 * store "contactlist". Record 1 holds the version string, record 2 the sync time and record 3 the
 * sync flags. From record 4 on come entries: a contact uses 5 records (type 0, group, subgroup,
 * id, name) and a group uses 3 (type 1, id, name).
 */
public class ContactListScreen implements CommandListener {
	/**
	 * статусные картинки
	 */
	public static Image statusAwayImage;
	public static Image statusChatImage;
	public static Image statusDndImage;
	public static Image statusInvisibleImage;
	public static Image statusNaImage;
	public static Image statusOccupiedImage;
	public static Image statusOfflineImage;
	public static Image statusOnlineImage;
	public static Image plainMessageImage;
	public static Image urlMessageImage;
	static {
		// If one image fails to load, it and every image after it stay null, and those rows are
		// shown without an icon.
		try {
			statusAwayImage = Image.createImage("/status_away.png");
			statusChatImage = Image.createImage("/status_chat.png");
			statusDndImage = Image.createImage("/status_dnd.png");
			statusInvisibleImage = Image.createImage("/status_invisible.png");
			statusNaImage = Image.createImage("/status_na.png");
			statusOccupiedImage = Image.createImage("/status_occupied.png");
			statusOfflineImage = Image.createImage("/status_offline.png");
			statusOnlineImage = Image.createImage("/status_online.png");
			plainMessageImage = Image.createImage("/event_plain_message.png");
			urlMessageImage = Image.createImage("/event_url_message.png");
		} catch (IOException ex) {
		}
	}
	/**
	 * команды
	 */
	private static Command menuCommand;
	static {
		menuCommand = new Command(Resources.getString("org.garranor.res.Text", "menu"), Command.ITEM, 1);
	}
	/**
	 * время последней синхронизации
	 */
	private long lastSyncTime;
	/**
	 * флаги синхронизации
	 */
	private int syncFlags;
	/**
	 * контакты
	 */
	private Vector contacts;
	/**
	 * группы
	 */
	private Vector groups;
	/**
	 * список контактов
	 */
	private List contactListView;
	/**
	 * выбранный контакт в списке
	 */
	private Contact selectedContact;
	/**
	 * Конструктор
	 */
	public ContactListScreen() {
		// Any load failure (no store, version mismatch, bad data) starts with an empty list and -1
		// as sync time and flags.
		try {
			loadRecordStore();
		} catch (Exception ex) {
			lastSyncTime = -1;
			syncFlags = -1;
			contacts = new Vector();
			groups = new Vector();
		}
		contactListView = new List(Resources.getString("org.garranor.res.Text", "contact_list"), List.IMPLICIT);
		contactListView.addCommand(menuCommand);
		contactListView.setCommandListener(this);
	}
	/**
	 * показать предупреждение поверх контакт-листа
	 */
	public void showAlert(Alert alert) {
		// The alert is shown first, and the contact list becomes current once the alert is
		// dismissed.
		Garranor.display.setCurrent(alert, contactListView);
	}
	/**
	 * показать контакт-лист
	 */
	public void showContactList() {
		Garranor.display.setCurrent(contactListView);
	}
	/**
	 * загрузить записную книжку
	 */
	private void loadRecordStore() throws Exception, IOException, RecordStoreException {
		contacts = new Vector();
		groups = new Vector();
		// определить существует ли хранилище
		boolean fileFound = false;
		// The store is looked up by name first, so that a missing store ends in the plain
		// Exception the constructor catches.
		String[] files = RecordStore.listRecordStores();
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals("contactlist")) {
				fileFound = true;
				break;
			}
		}
		if (!fileFound) {
			throw new Exception();
		}
		// открыть запись данных
		RecordStore rs = RecordStore.openRecordStore("contactlist", false);
		try {
			// Separately written records are copied into one buffer at consecutive offsets so they
			// read back as one DataInput stream. Every combined read must fit in 256 bytes.
			byte[] buffer = new byte[256];
			rs.getRecord(1, buffer, 0);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);
			String version = dis.readUTF();
			// Data written by another version is rejected, and the constructor then starts empty.
			if (!version.equals(Garranor.version)) {
				throw new IOException();
			}
			rs.getRecord(2, buffer, 0);
			// Record 2 is the 8-byte time at offset 0 and record 3 is the 4-byte flags at offset
			// 8, matching how they are split on save.
			rs.getRecord(3, buffer, 8);		// время синхронизации, флаги синхронизации
			bais = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bais);
			lastSyncTime = dis.readLong();
			syncFlags = dis.readInt();
			// Record ids start at 1, and each entry's first record holds its type, which decides
			// how many records the entry spans.
			for (int currentRecord = 4; currentRecord <= rs.getNumRecords();) {
				rs.getRecord(currentRecord, buffer, 0);
				bais = new ByteArrayInputStream(buffer);
				dis = new DataInputStream(bais);
				int type = dis.readInt();
				if (type == 0) {
					rs.getRecord(currentRecord + 1, buffer, 0);
					rs.getRecord(currentRecord + 2, buffer, 4);	// группа и подгруппа,
					rs.getRecord(currentRecord + 3, buffer, 8);	// уникальный идентификатор,
					// The id record includes its 2-byte UTF length, so the name goes right after
					// it. For example, id "abc" is a 5-byte record, and the name starts at offset
					// 13.
					rs.getRecord(currentRecord + 4, buffer, 8 + rs.getRecordSize(currentRecord + 3)); // отображаемое имя
					bais = new ByteArrayInputStream(buffer);
					dis = new DataInputStream(bais);
					int idGroup = dis.readInt();
					int idSubgroup = dis.readInt();
					String idUnique = dis.readUTF();
					String displayName = dis.readUTF();
					Contact contact = new Contact(idGroup, idSubgroup, idUnique, displayName);
					contacts.addElement(contact);
					currentRecord += 5;
				} else if (type == 1) {
					rs.getRecord(currentRecord + 1, buffer, 0);
					rs.getRecord(currentRecord + 2, buffer, 4);	// идентификатор, имя
					bais = new ByteArrayInputStream(buffer);
					dis = new DataInputStream(bais);
					int idGroup = dis.readInt();
					String displayName = dis.readUTF();
					Group group = new Group(idGroup, displayName);
					groups.addElement(group);
					currentRecord += 3;
				}
			}
		} finally {
			rs.closeRecordStore();
		}
	}
	/**
	 * записать записную книжку
	 */
	private void saveRecordStore() throws IOException, RecordStoreException {
		try {
			// The store is recreated so record ids restart at 1, which the loader's fixed ids rely
			// on.
			RecordStore.deleteRecordStore("contactlist");
		} catch (RecordStoreNotFoundException ex) {
			// nothing to delete
		}
		RecordStore rs = RecordStore.openRecordStore("contactlist", true);
		try {
			// записать данные
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(Garranor.version);
			byte[] buffer = baos.toByteArray();
			rs.addRecord(buffer, 0, buffer.length);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeLong(lastSyncTime);
			dos.writeInt(syncFlags);
			buffer = baos.toByteArray();
			// The 12 bytes are split into an 8-byte and a 4-byte record, in the shape the loader
			// reads back.
			rs.addRecord(buffer, 0, 8);
			rs.addRecord(buffer, 8, 4);
			// записать контакты
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact)contacts.elementAt(i);
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeInt(0);
				dos.writeInt(contact.getGroupId());
				dos.writeInt(contact.getSubgroupId());
				dos.writeUTF(contact.getId());
				buffer = baos.toByteArray();
				rs.addRecord(buffer, 0, 4);
				rs.addRecord(buffer, 4, 4);
				rs.addRecord(buffer, 8, 4);
				// This record keeps the id's 2-byte UTF length prefix, so the loader can read it
				// with readUTF.
				rs.addRecord(buffer, 12, buffer.length - 12);
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// The name is written through its own stream so its record starts with its own UTF
				// length.
				dos.writeUTF(contact.getName());
				buffer = baos.toByteArray();
				rs.addRecord(buffer, 0, buffer.length);
			}
			// записать группы
			for (int i = 0; i < groups.size(); i++) {
				Group group = (Group)groups.elementAt(i);
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeInt(1);
				dos.writeInt(group.getId());
				dos.writeUTF(group.getName());
				buffer = baos.toByteArray();
				rs.addRecord(buffer, 0, 4);
				rs.addRecord(buffer, 4, 4);
				rs.addRecord(buffer, 8, buffer.length - 8);
			}
		} finally {
			// закрыть запись данных
			rs.closeRecordStore();
		}
	}
	/**
	 * обновить контакты и группы с сервера.
	 * параметр items - массив из контактов и групп, полученных с сервера
	 */
	public synchronized void updateFromServer(long newLastSyncTime, int newSyncFlags, Identity[] items) {
		// The selection is read before the vector changes, because it is an index into the current
		// order. redrawList later restores it by object identity.
		saveSelection();
		lastSyncTime = newLastSyncTime;
		syncFlags = newSyncFlags;
		int i, k;
		// удалить из контакт-листа временные контакты
		for (i = 0; i < contacts.size(); i++) {
			if (((Contact)contacts.elementAt(i)).isTemporary()) {
				// Stepping i back rechecks the element that shifted into this slot.
				contacts.removeElementAt(i--);
			}
		}
		// добавить в контакт-лист новые контакты и группы
		for (i = 0; i < items.length; i++) {
			if (items[i] instanceof Contact) {
				// contains() uses equals(), so a contact already present keeps its existing object
				// and state, and duplicates in items are skipped.
				if (!contacts.contains(items[i])) {
					contacts.addElement(items[i]);
				}
			} else if (items[i] instanceof Group) {
				if (!groups.contains(items[i])) {
					groups.addElement(items[i]);
				}
			}
		}
		// удалить из контакт листа устаревшие контакты, которые не вышли в пользовательский КЛ
		for (i = 0; i < contacts.size(); i++) {
			boolean must_remove = true;
			for (k = 0; k < items.length; k++) {
				if (items[k].equals(contacts.elementAt(i))) {
					must_remove = false;
				}
			}
			if (must_remove) {
				contacts.removeElementAt(i--);
			}
		}
		// удалить из контакт листа устаревшие группы, которые не вышли в пользовательский КЛ
		for (i = 0; i < groups.size(); i++) {
			boolean must_remove = true;
			for (k = 0; k < items.length; k++) {
				if (items[k].equals(groups.elementAt(i))) {
					must_remove = false;
				}
			}
			if (must_remove) {
				groups.removeElementAt(i--);
			}
		}
		// сохранить контакт-лист и перерисовать
		try {
			// A failed save is ignored. The in-memory list is still updated and redrawn.
			saveRecordStore();
		} catch (Exception ex) {
			// nothing
		}
		redrawList();
	}
	/**
	 * обновить изображение списка контактов
	 */
	public synchronized void refreshView() {
		saveSelection();
		redrawList();
	}
	/**
	 * обновить статус контакта с заданным идентификатором id.
	 * параметр newStatus - значение нового статуса
	 */
	public synchronized void updateContactStatus(String id, long newStatus) {
		saveSelection();
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact)contacts.elementAt(i);
			if (contact.getId().equals(id)) {
				contact.setStatus(newStatus);
			}
		}
		redrawList();
	}
	/**
	 * обновить информацию о контакте
	 */
	public synchronized void updateContact(Presence message) {
		int i;
		boolean found = false;
		// Every contact with a matching id is updated, not only the first one.
		for (i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact)contacts.elementAt(i);
			if (contact.getId().equals(message.getSender())) {
				contact.update(message);
				found = true;
			}
		}
		// не найден - добавить
		if (!found) {
			// An unknown sender becomes a temporary contact named by its id. It is dropped on the
			// next server update unless the server lists it.
			Contact contact = new Contact(0, 0, message.getSender(), message.getSender());
			contact.setTemporary(true);
			contact.update(message);
			contacts.addElement(contact);
		}
		// обновить контакт лист
		redrawList();
		// показать значок сообщения на экране блокировки
		Garranor.instance.getLoadingScreen().showUnlockHint();
	}
	/**
	 * сохранить текущий выбранный контакт в списке.
	 */
	private void saveSelection() {
		if (contactListView.size() > 0) {
			// This works only while list rows map one-to-one, in the same order, to the contacts
			// vector, which redrawList keeps.
			selectedContact = (Contact)contacts.elementAt(contactListView.getSelectedIndex());
		}
	}
	/**
	 * стереть текущий выбранный контакт в списке
	 */
	public void clearSelection() {
		selectedContact = null;
		redrawList();
	}
	/**
	 * обновить отображаемый список контактов
	 */
	public void redrawList() {
		int i, k;
		// отсортировать контакты следующим образом:
		// сначала идут онлайновые контакты, отсортированные по алфавиту
		// далее идут оффлайновые контакты, оссортированные по алфавиту
		// в конце идут временные контакты, отсортированные по алфавиту
		for (i = contacts.size() - 1; i >= 0; i--) {
			for (k = 1; k <= i; k++) {
				Contact leftContact = (Contact)contacts.elementAt(k - 1);
				long leftStatus = leftContact.getStatus();
				boolean leftTemporary = leftContact.isTemporary();
				Contact rightContact = (Contact)contacts.elementAt(k);
				long rightStatus = rightContact.getStatus();
				boolean rightTemporary = rightContact.isTemporary();
				boolean swap = false;
				// в случае, если левый контакт онлайновый
				if ((leftStatus != -1) && !leftTemporary) {
					// если правый контакт онлайновый
					// одновременно с этим левый контакт имеет больший алфавитно следования имя
					if ((rightStatus != -1) && (!rightTemporary) &&
							(leftContact.getName().compareTo(rightContact.getName()) > 0)) {
						// тогда свопнуть
						swap = true;
					}
				// в случае, если левый контакт оффлайновый
				} else if ((leftStatus == -1) && !leftTemporary) {
					// если правый контакт онлайновый
					if ((rightStatus != -1) && !rightTemporary) {
						// тогда свопнуть
						swap = true;
					// или правый контакт оффлайновый с меньшим именем
					} else if ((rightStatus == -1) && !rightTemporary &&
							(leftContact.getName().compareTo(rightContact.getName()) > 0)) {
						// тогда свопнуть
						swap = true;
					}
				// в противном случае левый контакт временный
				} else if (leftTemporary) {
					// если правый контакт онлайновый или оффлайновый
					// или временный с меньшим именем
					if ((!rightTemporary) ||
							(rightStatus == -1) && (!rightTemporary) ||
							(rightTemporary) && (leftContact.getName().compareTo(rightContact.getName()) > 0)) {
						// тогда свопнуть
						swap = true;
					}
				}
				if (swap) {
					contacts.setElementAt(rightContact, k - 1);
					contacts.setElementAt(leftContact, k);
				}
			}
		}
		// скорректировать размер внутреннего индекса списка контактов в соответствии с текущим размером вектора контактов
		while (contactListView.size() < contacts.size()) {
			contactListView.append("", null);
		}
		while (contactListView.size() > contacts.size()) {
			contactListView.delete(contactListView.size() - 1);
		}
		// переинициализировать контакт-лист согласно заданому списку контактов
		Contact soundContact = null;
		for (i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact)contacts.elementAt(i);
			long status = contact.getStatus();
			Image image = null;
			// Temporary contacts and unknown status values get no status icon.
			if (contact.isTemporary()) {
				image = null;
			} else if (status == 1) {
				image = statusAwayImage;
			} else if (status == 32) {
				image = statusChatImage;
			} else if (status == 2) {
				image = statusDndImage;
			} else if (status == 4) {
				image = statusNaImage;
			} else if (status == 16) {
				image = statusOccupiedImage;
			} else if (status == -1) {
				image = statusOfflineImage;
			} else if (status == 0) {
				image = statusOnlineImage;
			}
			// An unread message icon replaces the status icon, and a plain message wins over a URL
			// message.
			if (contact.hasPlainMessage()) {
				image = plainMessageImage;
			} else if (contact.hasUrlMessage()) {
				image = urlMessageImage;
			}
			contactListView.set(i, contact.getName(), image);
			if (contact.hasPlainMessage() || contact.hasUrlMessage()) {
				// After sorting, the first contact with an unread message takes the selection.
				if (soundContact == null) {
					soundContact = contact;
				}
			}
		}
		// если имеется контакт, от которого пришло сообщение, выделить его
		if (soundContact != null) {
			contactListView.setSelectedIndex(contacts.indexOf(soundContact), true);
			selectedContact = soundContact;
		// если нет сообщения и ранее выбранного контакта нет в списке
		} else if ((selectedContact == null) || (contacts.indexOf(selectedContact) == -1)) {
			// если имеются какие-нибудь контакты
			if (contactListView.size() > 0) {
				// выбрать первый контакт
				contactListView.setSelectedIndex(0, true);
				selectedContact = (Contact)contacts.elementAt(0);
			}
		// если выбранный ранее контакт имеется и сейчас
		} else {
			// A contact that was selected before stays selected after reordering, matched by
			// identity.
			if (contacts.elementAt(contactListView.getSelectedIndex()) != selectedContact) {
				// попробовать переместить указатель так, чтобы он остался на прежнем контакте
				contactListView.setSelectedIndex(contacts.indexOf(selectedContact), true);
			}
		}
	}
	/*
	 * геттеры и сеттеры
	 */
	/**
	 * время последней синхронизации контакт-листа
	 */
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	/**
	 * флаги обновления списка контактов
	 */
	public int getSyncFlags() {
		return syncFlags;
	}
	/**
	 * обработчик команд
	 */
	public void commandAction(Command command, Displayable disp) {
		// SELECT_COMMAND comes from the implicit list and opens a chat with the contact in the
		// selected row.
		if (command == menuCommand) {
			Garranor.instance.getConnection().showMenu();
		} else if (command == List.SELECT_COMMAND) {
			((Contact)contacts.elementAt(contactListView.getSelectedIndex())).openChat();
		}
	}
}
