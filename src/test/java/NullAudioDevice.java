/*
 * Serves Java Sound a silent sound card when the static flag is on: the provider exposes one
 * mixer, a dynamic proxy whose getLine hands out proxy clips from newClip. A clip learns its
 * length in frames when opened, and start or loop schedules a stop task on a shared daemon timer
 * after that many frames' worth of real time. Listener events (OPEN, START, STOP, CLOSE) are
 * delivered on that timer's thread rather than the caller's. The static counters opened and
 * started let tests check how many clips were opened and played.
 */
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The test machines have no sound card, so Java Sound offers no line and MicroEmulator's MMAPI
 * (javax.microedition.media.Manager.createPlayer) fails. A test that turns this on gets a silent
 * sound card: clips that play for the length of their data, then stop, as a phone's would. Off, it
 * offers nothing, and the other tests see the machine as it is. (Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider.)
 */
public class NullAudioDevice extends MixerProvider {
	/**
	 * Volatile so a test thread's write is seen by whatever thread Java Sound uses to query the
	 * provider.
	 */
	static volatile boolean on;
	/** Clips opened (MMAPI players created) and started (played) since the start. */
	static volatile int opened, started;

	/**
	 * An anonymous subclass because the Mixer.Info constructor is protected; getMixer compares
	 * against this instance by identity.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Null audio", "test", "a silent sound card", "1") {
	};
	/**
	 * One daemon thread runs both event delivery and stop tasks in schedule order, and does not
	 * keep the JVM alive after the tests.
	 */
	private static final Timer TIMER = new Timer("null audio", true);

	public Mixer.Info[] getMixerInfo() {
		return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
	}

	public Mixer getMixer(Mixer.Info info) {
		// A null info asks for this provider's default mixer, so it is accepted like INFO itself.
		if (!on || info != null && info != INFO) {
			throw new IllegalArgumentException("no such mixer");
		}
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, new InvocationHandler() {
			public Object invoke(Object self, Method m, Object[] a) {
				String n = m.getName();
				if (n.equals("getMixerInfo")) {
					return INFO;
				}
				if (n.equals("isLineSupported")) {
					return ((Line.Info) a[0]).getLineClass() == Clip.class;
				}
				if (n.equals("getLine")) {
					return newClip();
				}
				// Only the no-argument form lists a clip; the overload taking a Line.Info falls
				// through to basic, which returns an empty array.
				if (n.equals("getSourceLineInfo") && (a == null || a.length == 0)) {
					return new Line.Info[] {new DataLine.Info(Clip.class, null)};
				}
				if (n.equals("getMaxLines")) {
					return AudioSystem.NOT_SPECIFIED;
				}
				return basic(self, m, a);
			}
		});
	}

	/**
	 * Fallback for every other method: identity equality, no controls, and zero, false, null or an
	 * empty array by return type.
	 */
	private static Object basic(Object self, Method m, Object[] a) {
		String n = m.getName();
		Class t = m.getReturnType();
		if (n.equals("equals")) {
			return self == a[0];
		}
		if (n.equals("hashCode")) {
			return System.identityHashCode(self);
		}
		if (n.equals("toString")) {
			return "null audio line";
		}
		if (n.equals("getControl")) {
			throw new IllegalArgumentException("no controls");
		}
		if (t.isArray()) {
			return java.lang.reflect.Array.newInstance(t.getComponentType(), 0);
		}
		if (t == boolean.class) {
			return false;
		}
		if (t == int.class) {
			return 0;
		}
		if (t == long.class) {
			return 0L;
		}
		if (t == float.class) {
			return 0f;
		}
		return null;
	}

	/** A clip that plays its frames (loop count + 1 times) in real time, with the usual events. */
	private static Clip newClip() {
		final Vector listeners = new Vector();
		final Object[] state = new Object[] {null, 0L, Boolean.FALSE, null}; // format, frames, open, end task
		// A one-slot holder lets the handler name the proxy as the event source before
		// newProxyInstance has returned.
		final Clip[] clip = new Clip[1];
		clip[0] = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, new InvocationHandler() {
			void event(final LineEvent.Type type) {
				final LineEvent e = new LineEvent(clip[0], type, 0);
				// Listeners are copied now, so a listener added or removed before the timer
				// delivers does not change who receives this event.
				final Object[] to = listeners.toArray();
				TIMER.schedule(new TimerTask() {
					public void run() {
						for (int i = 0; i < to.length; i++) {
							((LineListener) to[i]).update(e);
						}
					}
				}, 0);
			}

			synchronized void stop() {
				if (state[3] != null) {
					((TimerTask) state[3]).cancel();
					state[3] = null;
					event(LineEvent.Type.STOP);
				}
			}

			synchronized void play(int times) {
				// Starting an unopened clip, or one already running, does nothing.
				if (state[3] != null || state[2] != Boolean.TRUE) {
					return;
				}
				AudioFormat f = (AudioFormat) state[0];
				// For example, 44100 frames at 22050 frames per second played once gives 1 + 1000
				// * 44100 / 22050 = 2001 ms; the leading 1 keeps an empty clip's delay above zero,
				// and the max guards a zero or unspecified frame rate.
				long ms = 1 + times * 1000L * (Long) state[1] / Math.max(1, (int) f.getFrameRate());
				state[3] = new TimerTask() {
					public void run() {
						stop();
					}
				};
				started++;
				event(LineEvent.Type.START);
				TIMER.schedule((TimerTask) state[3], ms);
			}

			public Object invoke(Object self, Method m, Object[] a) throws IOException {
				String n = m.getName();
				if (n.equals("open") && a != null && a.length > 0) {
					if (a[0] instanceof AudioInputStream) {
						AudioInputStream in = (AudioInputStream) a[0];
						state[0] = in.getFormat();
						long frames = 0;
						// The whole stream is consumed to count frames; bytes left over from a
						// partial frame in a chunk are not counted.
						for (int r; (r = in.read(new byte[4096])) > 0;) {
							frames += r / Math.max(1, in.getFormat().getFrameSize());
						}
						state[1] = frames;
					} else {
						state[0] = a[0];
						// Here a[0] is the format and a[3] the buffer size in bytes of
						// open(format, data, offset, bufferSize).
						state[1] = (long) ((Integer) a[3] / Math.max(1, ((AudioFormat) a[0]).getFrameSize()));
					}
					state[2] = Boolean.TRUE;
					opened++;
					event(LineEvent.Type.OPEN);
					return null;
				}
				if (n.equals("start")) {
					play(1);
				} else if (n.equals("loop")) {
					int count = (Integer) a[0];
					// A negative count plays 1000 passes; count n plays n + 1 times, the first
					// play included.
					play(count < 0 ? 1000 : count + 1);
				} else if (n.equals("stop")) {
					stop();
				} else if (n.equals("close")) {
					stop();
					// CLOSE fires once, only if the clip was open.
					if (state[2] == Boolean.TRUE) {
						state[2] = Boolean.FALSE;
						event(LineEvent.Type.CLOSE);
					}
				} else if (n.equals("addLineListener")) {
					listeners.add(a[0]);
				} else if (n.equals("removeLineListener")) {
					listeners.remove(a[0]);
				} else if (n.equals("isOpen")) {
					return state[2] == Boolean.TRUE;
				} else if (n.equals("isRunning") || n.equals("isActive")) {
					return state[3] != null;
				} else if (n.equals("getFormat")) {
					return state[0];
				} else if (n.equals("getFrameLength")) {
					return (int) (long) (Long) state[1];
				} else if (n.equals("getLineInfo")) {
					return new DataLine.Info(Clip.class, (AudioFormat) state[0]);
				} else {
					return basic(self, m, a);
				}
				return null;
			}
		});
		return clip[0];
	}
}
