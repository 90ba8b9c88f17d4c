package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.garranor.Garranor;

/**
 * Делает сетевую работу
 */
public class NetworkWorker implements Runnable {
	/**
	 * Состояние
	 * 0 - начальное состояние
	 * 1 - подключены
	 */
	private int state;
	/**
	 * Когда сетевая активность случилась в последний раз
	 */
	private long lastActivity;
	/**
	 * Задачи
	 */
	private Vector pendingTasks;
	/**
	 * Поток работы
	 */
	public volatile Thread workerThread;
	/**
	 * Объект синхронизации
	 */
	private Object lock;
	/**
	 * читатель
	 */
	public Reader reader;
	/**
	 * выполняющиеся задачи
	 */
	private Vector activeTasks;
	/**
	 * Пакетный обработчик
	 */
	private PacketHandler packetHandler;
	/**
	 * Задача PING
	 */
	private KeepAliveTask pingTask;
	/**
	 * Собственный статус пользователя
	 */
	private long status;
	/**
	 * Добавить задачу в очередь
	 */
	public void addTask(Task task) throws ProtocolException {
		// A task that is not ready after attach is rejected with error 140 and never queued.
		task.attach(this);
		if (!task.isReady()) {
			throw new ProtocolException(140, 0);
		}
		// добавить задачу в очередь
		synchronized (this) {
			pendingTasks.addElement(task);
		}
		// задача потока запускает новый рабочий поток
		if (task instanceof ThreadTask) {
			// Replacing workerThread makes any running loop see it is no longer current and exit
			// after its pass, closing its own reader and ping task.
			workerThread = new Thread(this);
			workerThread.start();
		}
		// разбудить рабочий поток
		synchronized (lock) {
			// Wakes the worker from its 250 ms wait so the new task is picked up at once.
			lock.notify();
		}
	}
	/**
	 * Нет ли подключения
	 */
	public synchronized boolean isIdle() {
		return state == 0;
	}
	/**
	 * Имеется ли подключение
	 */
	public synchronized boolean isConnected() {
		return state == 1;
	}
	/**
	 * Установить статус подключения
	 */
	protected synchronized void setConnected() {
		state = 1;
	}
	/**
	 * Сбрасывает состояние рабочего
	 */
	public synchronized void reset() {
		// Clearing workerThread stops the running loop, and the new vector drops queued tasks.
		workerThread = null;
		state = 0;
		pendingTasks = new Vector();
	}
	/**
	 * Собственный статус пользователя
	 */
	public synchronized long getStatus() {
		return status;
	}
	/**
	 * Запомнить собственный статус пользователя
	 */
	public synchronized void setStatus(long newStatus) {
		status = newStatus;
	}
	/**
	 * Когда это случилось в последний раз
	 */
	public synchronized long getLastActivity() {
		return lastActivity;
	}
	/**
	 * Установить время последней активности
	 */
	protected synchronized void setLastActivity(long newLastActivity) {
		lastActivity = newLastActivity;
	}
	/**
	 * Конструктор
	 */
	public NetworkWorker() {
		/*
		 * Инициализация полей
		 */
		state = 0;
		pendingTasks = new Vector();
		lock = new Object();
	}
	/**
	 * Выполнить цикл обработки задач
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();
		// свои читатель и задача PING: после сброса поля принадлежат следующему рабочему потоку
		Reader reader = this.reader = new Reader();
		activeTasks = new Vector();
		packetHandler = new PacketHandler();
		packetHandler.attach(this);
		KeepAliveTask pingTask = this.pingTask = new KeepAliveTask();
		pingTask.setConnection(this);
		if (Garranor.instance.getSettings().isPingEnabled()) {
			// Pings every 120 s, starting 120 s from now, only when enabled in settings.
			Garranor.instance.getTimer().schedule(pingTask, 120000, 120000);
		}
		try {
			while (workerThread == currentThread) {
				// инициализировать главную задачу
				Task mainTask = null;
				synchronized (this) {
					if (pendingTasks.size() > 0) {
						// если единственная активная задача в ожидании, не брать новую
						if ((activeTasks.size() == 1) && ((Task)activeTasks.elementAt(0)).isWaiting()) {
							mainTask = null;
						} else {
							// в противном случае получить локальную задачу
							mainTask = (Task)pendingTasks.elementAt(0);
							// если уже есть активные задачи, а эта требует ожидания
							if ((activeTasks.size() > 0) && mainTask.isWaiting()
							// или главная задача не проинициализирована
									|| !mainTask.isReady()) {
								// отменить основную задачу
								mainTask = null;
							} else {
								// в противном случае выполнить ее
								pendingTasks.removeElementAt(0);
							}
						}
					}
				}
				/*
				 * Проверить задачу, пакеты
				 */
				// если нет задач и нет принятых пакетов
				if ((mainTask == null) && (reader.pendingCount() == 0)) {
					// то подождать
					try {
						synchronized (lock) {
							// With nothing to do, the worker sleeps at most 250 ms. addTask and
							// the reader's notify cut this short.
							lock.wait(250);
						}
					} catch (InterruptedException ex) {
						// is ok
					}
				} else {
					// если главная задача имеется, выполнить ее
					if (mainTask != null) {
						try {
							// A task becomes active only if execute() returns normally. After a
							// non-fatal error it is reported and dropped, and a fatal one ends the
							// loop.
							mainTask.execute();
							activeTasks.addElement(mainTask);
						} catch (ProtocolException ex) {
							ProtocolException.report(ex);
							if (ex.isFatal()) {
								throw ex;
							}
						}
					}
				}
				/*
				 * Проверить на наличие принятых пакетов
				 */
				while (reader.pendingCount() > 0) {
					// получить принятый пакет
					Packet pack = null;
					try {
						pack = reader.poll();
					} catch (ProtocolException ex) {
						ProtocolException.report(ex);
						if (ex.isFatal()) {
							throw ex;
						}
					}
					boolean handled = false;
					// отослать его каждой задаче
					for (int i = 0; i < activeTasks.size(); i++) {
						try {
							// The first active task that claims the packet consumes it, and later
							// tasks do not see it.
							if (((Task)activeTasks.elementAt(i)).handle(pack)) {
								handled = true;
								break;
							}
						} catch (ProtocolException ex) {
							ProtocolException.report(ex);
							if (ex.isFatal()) {
								throw ex;
							}
						}
					}
					// но если никто не обработал
					if (!handled) {
						try {
							// A packet no active task claimed goes to the general handler.
							packetHandler.handle(pack);
						} catch (ProtocolException ex) {
							ProtocolException.report(ex);
							if (ex.isFatal()) {
								throw ex;
							}
						}
					}
				}
				/*
				 * Убрать мертвые задачи
				 */
				for (int i = 0; i < activeTasks.size(); i++) {
					if (((Task)activeTasks.elementAt(i)).isDone()
							|| ((Task)activeTasks.elementAt(i)).isExpired()) {
						// Tasks that are done or expired stop receiving packets.
						activeTasks.removeElementAt(i--);
					}
				}
				// задача могла сменить читателя (второй этап входа)
				synchronized (this) {
					// The reader is taken over only while this thread is still current, so a newer
					// thread's reader is never used here.
					if (workerThread == currentThread) {
						reader = this.reader;
					}
				}
			}
		} catch (ProtocolException ex) {
			
		}
		// Reached on normal exit and after a fatal ProtocolException.
		reader.close();
		pingTask.cancel();
	}
	/**
	 * Прочитывать пакеты с сервера
	 */
	class Reader implements Runnable {
		/**
		 * Сокет
		 */
		private StreamConnection connection;
		/**
		 * Потоки ввода-вывода
		 */
		private InputStream inputStream;
		private OutputStream outputStream;
		/**
		 * Завершить сеанс
		 */
		private volatile boolean closed;
		/**
		 * Отключен
		 */
		private volatile boolean disconnected;
		/**
		 * Поток читателя
		 */
		private volatile Thread readerThread;
		/**
		 * Принятые пакеты
		 */
		private Vector receivedPackets;
		/**
		 * Счетчик последовательности
		 */
		private int sequenceNumber;
		/**
		 * Расширенный счетчик последовательности
		 */
		private int extendedSequence;
		/**
		 * Открыть соединение
		 */
		public synchronized void open(String url) throws ProtocolException {
			try {
				// url is "host:port" and is opened as a plain socket.
				connection = (StreamConnection)Connector.open("socket://" + url, Connector.READ_WRITE);
				inputStream = connection.openInputStream();
				outputStream = connection.openOutputStream();
				// запустить поток
				readerThread = new Thread(this);
				readerThread.start();
				// инициализировать последовательный номер
				sequenceNumber = (new Random()).nextInt(4095);
				extendedSequence = 2;
			} catch (ConnectionNotFoundException ex) {
				throw new ProtocolException(121, 0);
			} catch (IllegalArgumentException ex) {
				throw new ProtocolException(122, 0);
			} catch (IOException ex) {
				close();
				throw new ProtocolException(120, 0);
			}
		}
		/**
		 * Открыть соединение
		 */
		public synchronized void open(String url, String port) throws ProtocolException {
			open(url + ":" + port);
		}
		/**
		 * Закрыть соединение
		 */
		public synchronized void close() {
			// closed is set before the streams close, so the reader thread's resulting IOException
			// is not reported.
			closed = true;
			disconnected = true;
			try {
				inputStream.close();
			} catch (Exception ex) { } finally {
				inputStream = null;
			}
			try {
				outputStream.close();
			} catch (Exception ex) { } finally {
				outputStream = null;
			}
			try {
				connection.close();
			} catch (Exception ex) { } finally {
				connection = null;
			}
		}
		/**
		 * Узнать количество принятых пакетов
		 */
		public synchronized int pendingCount() {
			// The vector is created by the reader thread, so the count is 0 until that thread
			// starts.
			if (receivedPackets == null) {
				return 0;
			} else {
				return receivedPackets.size();
			}
		}
		/**
		 * Получить следующий принятый пакет
		 */
		public Packet poll() throws ProtocolException {
			byte[] buffer = null;
			synchronized (receivedPackets) {
				if (receivedPackets.size() == 0) {
					return null;
				}
				buffer = (byte[])receivedPackets.elementAt(0);
				receivedPackets.removeElementAt(0);
			}
			return Packet.parse(buffer);
		}
		/**
		 * Отправить пакет
		 */
		public void send(Packet pack) throws ProtocolException {
			// A local copy guards against close() nulling the field mid-send. Locking on the
			// stream keeps sequence numbers and writes in one order across threads.
			OutputStream outputStream = this.outputStream;
			if (outputStream == null) {
				throw new ProtocolException(123, 0);
			}
			synchronized (outputStream) {
				pack.setSequence(sequenceNumber++);
				if (pack instanceof SequencedPacket) {
					((SequencedPacket)pack).setSeqNumber(extendedSequence++);
				}
				try {
					outputStream.write(pack.toBytes());
					outputStream.flush();
				} catch (IOException ex) {
					close();
					disconnected = false;
				}
			}
		}
		/**
		 * Операционный код
		 */
		public void run() {
			// Each frame is a 6-byte header whose first byte must be 42, followed by a body whose
			// length is in header bytes 4 and 5. The header and body are queued as one array.
			byte[] header = new byte[6];
			byte[] body;
			byte[] packetBytes;
			synchronized (this) {
				receivedPackets = new Vector();
			}
			try {
				for (int count, offset; !closed; ) {
					// прочитать 6 байт заголовка
					for (offset = 0; ;) {
						// read() may return fewer bytes than asked, so it loops until the header
						// is full or the stream ends.
						count = inputStream.read(header, offset, header.length - offset);
						if (count == -1) {
							break;
						}
						offset += count;
						if (offset < header.length) {
							continue;
						}
						break;
					}
					// ОК ли?
					if (count == -1) {
						// End of stream ends the thread quietly, without a report.
						return;
					}
					// правильном ли сигнал получен?
					if (ByteUtils.readUnsignedByte(header, 0) != 42) {
						throw new ProtocolException(124, 0);
					}
					// размер тела
					body = new byte[ByteUtils.readShort(header, 4)];
					// прочитать тело
					for (offset = 0; ;) {
						// Same loop for the body. An empty body needs no read.
						count = inputStream.read(body, offset, body.length - offset);
						if (count == -1) {
							break;
						}
						offset += count;
						if (offset < body.length) {
							continue;
						}
						break;
					}
					// ОК ли?
					if (count == -1) {
						return;
					}
					packetBytes = new byte[header.length + body.length];
					System.arraycopy(header, 0, packetBytes, 0, header.length);
					System.arraycopy(body, 0, packetBytes, header.length, body.length);
					synchronized (receivedPackets) {
						receivedPackets.addElement(packetBytes);
					}
					// Сигнальный поток
					synchronized (lock) {
						// Wakes the worker so the packet is handled without waiting out the 250
						// ms.
						lock.notify();
					}
				}
			} catch (ProtocolException ex) {
				ProtocolException.report(ex);
			} catch (IOException ex) {
				if (!closed) {
					ProtocolException.report(new ProtocolException(120, 1));
				}
				closed = false;
			}
		}
	}
	/**
	 * Получить объект синхронизации
	 */
	public static Object getLock(NetworkWorker networkWorker) {
		return networkWorker.lock;
	}
}
