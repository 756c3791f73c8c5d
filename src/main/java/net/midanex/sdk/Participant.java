package net.midanex.sdk;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Represents any participant during a {@link Call}, including the local user.
 *
 * <p>As conference admin you are able to perform extra actions like
 * {@link #deafen(boolean)}, {@link #mute(boolean)}, {@link #lock(boolean)} or {@link #kick()}.</p>
 *
 * @see Conference
 */
public class Participant {
	private static final Logger log = Logger.PARTICIPANT;

	/**
	 * id stays -1 until native code supplies one; controls sent before then target pid -1.
	 */
	static final int UNKNOWN_ID = -1;

	enum Control {
		// Values passed to the native participant control
		HANDUP(36),                 // 0x24
		HANDDOWN(37),               // 0x25
		MUTEALL(38),                // 0x26
		UNMUTEALL(39),              // 0x27
		LOCK(40),                   // 0x28
		UNLOCK(41),                 // 0x29
		MUTE(42),                   // 0x2a (42)
		UNMUTE(43),                 // 0x2b
		DEAFEN(44),                 // 0x2c
		UNDEAFEN(45),               // 0x2d
		KICK(46),                   // 0x2e
		DEAFENALL(51),              // 0x33
		UNDEAFENALL(52),            // 0x34
		LOCK_SPEAKER(53),           // 0x35
		UNLOCK_SPEAKER(54);         // 0x36

		private final int value;

		Control(final int value) {
			this.value = value;
		}
	}

	interface Native {
		Native JNI = new Native() {
			@Override
			public void control(@NonNull final Control ctrl, final int pid) {
				Jni.nSendParticipantControl(ctrl.value, pid);
			}
		};

		// @Participant.Control values
		void control(@NonNull final Control ctrl, final int pid);
	}

	@NonNull private final Native nativeInterface;

	// parent
	Rtcc rtcc; // null if teardown
	Call call; // null if teardown

	/**
	 * Held weakly so the participant never keeps a consumer alive. Once the caller drops its
	 * consumer, get() returns null and no callbacks are made.
	 */
	@NonNull WeakReference<VideoConsumer> videoConsumerReference = new WeakReference<>(null);

	public boolean keep;

	private boolean isMyself;
	private boolean isTeardown;

	int id = UNKNOWN_ID;
	private String uid;
	String displayName;

	boolean isAdmin;
	final AtomicBoolean isSendingVideo = new AtomicBoolean(false);
	private final AtomicBoolean isTalking = new AtomicBoolean(false);
	private boolean isLocked;
	boolean isDeafened;
	boolean isMuted;

	private Participant() {
		nativeInterface = Native.JNI;
	}

	static Participant createRemote(final Rtcc rtcc, final Call call, final String displayName) {
		Participant participant = new Participant();

		participant.rtcc = rtcc;
		participant.call = call;

		participant.displayName = displayName;

		return participant;
	}

	static Participant createMyself(final Rtcc rtcc, final Call call, final boolean isAdmin) {
		Participant participant = new Participant();

		participant.rtcc = rtcc;
		participant.call = call;

		participant.isMyself = true;
		participant.isAdmin = isAdmin;

		return participant;
	}

	/**
	 * Create a temporary Participant carrying values from native code.
	 * It isn't attached to any call; it only serves to pass data.
	 */
	@Keep
	protected static Participant createTemporary(
					final int id,
					final String uid,
					final String displayName,
					final boolean isDeafened,
					final boolean isMuted,
					final boolean isAdmin,
					final boolean hasVideo,
					final boolean isTalking,
					final boolean isLocked
	) {
		Participant participant = new Participant();

		participant.id = id;
		participant.uid = uid;
		participant.displayName = displayName;

		participant.isDeafened = isDeafened;
		participant.isMuted = isMuted;
		participant.isAdmin = isAdmin;
		participant.isSendingVideo.set(hasVideo);
		participant.isTalking.set(isTalking);
		participant.isLocked = isLocked;

		return participant;
	}

	/**
	 * Update current Participant with the latest values.
	 *
	 * @param displayname display name
	 * @param deafened    true if is deafen
	 * @param muted       true if is muted
	 * @param admin       true if is admin
	 * @param hasVideo    true if is sendingVideo video
	 * @param isTalking   true if is talking
	 * @param locked      true if is locked
	 * @return true, if any of the properties has changed value
	 */
	boolean update(final String displayname, final boolean deafened, final boolean muted, final boolean admin, final boolean hasVideo, final boolean isTalking, final boolean locked) {
		// changed is computed before any field is written, since the writes below would otherwise
		// hide the differences.
		final boolean changed = !TextUtils.equals(this.displayName, displayname) ||
								this.isDeafened != deafened ||
								this.isMuted != muted ||
								this.isAdmin != admin ||
								this.isSendingVideo.get() != hasVideo ||
								this.isTalking.get() != isTalking ||
								this.isLocked != locked;

		if (!TextUtils.equals(this.displayName, displayname)) {
			this.displayName = displayname;
		}
		if (this.isDeafened != deafened) {
			this.isDeafened = deafened;
		}
		if (this.isMuted != muted) {
			this.isMuted = muted;
		}
		if (this.isAdmin != admin) {
			this.isAdmin = admin;
		}

		// compareAndSet succeeds only when the flag actually flips, so onStart and onStop fire
		// once per transition and never on a repeated value.
		if (this.isSendingVideo.compareAndSet(!hasVideo, hasVideo)) {
			final VideoConsumer consumer = videoConsumerReference.get();
			if (consumer != null) {
				if (this.isSendingVideo.get()) {
					consumer.onStart();
				} else {
					consumer.onStop();

					// drop the cached frame; the active speaker's frame is cached under -1
					call.frameFetcher.videoFrameCache.remove(this == call.conference().activeSpeaker() ? Frame.MAIN_SPEAKER_PID : id);
				}
			}
		}
		this.isTalking.set(isTalking);
		if (this.isLocked != locked) {
			this.isLocked = locked;
		}
		return changed;
	}

	/**
	 * update(String, ...) itself is not synchronized; only these entry points hold the lock. A
	 * direct call bypasses it.
	 */
	synchronized boolean update(final Participant payload) {
		return update(
						payload.displayName,
						payload.isDeafened,
						payload.isMuted,
						payload.isAdmin,
						payload.isSendingVideo.get(),
						payload.isTalking.get(),
						payload.isLocked
		);
	}

	synchronized void updateMyself(final Participant myself) {
		// uid is copied only for myself; update() never changes uid on remote participants.
		this.uid = myself.uid;

		this.update(
						myself.displayName,
						myself.isDeafened,
						myself.isMuted,
						myself.isAdmin,
						myself.isSendingVideo.get(),
						myself.isTalking.get(),
						myself.isLocked
		);
	}

	/**
	 * @return the participant id, or {@link #UNKNOWN_ID} if not known
	 */
	public int id() {
		return id;
	}

	/**
	 * @return uid of participant
	 */
	@Nullable
	public String uid() {
		return uid;
	}

	/**
	 * @return displayName of participant, or null if not set
	 */
	@Nullable
	public String displayName() {
		return displayName;
	}

	/**
	 * @return the call of this participant, or null after teardown
	 */
	public @Nullable Call call() {
		return call;
	}

	/**
	 * Attach a consumer to the participant, which will start to process the video streams from this participant.
	 * If you change the {@link VideoConsumer} then you have to release the old one - this methods will automatically do it for you.
	 * <p>
	 * The carefully thing here is not only to create/setup the consumer but remember to release it from all retain cycles.
	 *
	 * @param videoConsumer the consumer to bind, or null
	 */
	public void videoConsumer(@Nullable final VideoConsumer videoConsumer) {
		if (log.d) log.d("videoConsumer(consumer=%s)", videoConsumer);

		if (ensureNotTeardown()) {

			if (isMyself) {
				log.e("[Myself] can't use [VideoConsumer]");
			} else if (videoConsumerReference.get() != videoConsumer) {
				// since consumers could be override, release any previous consumer
				teardownConsumer();

				if (videoConsumer != null) {

					// detach the consumer from the participant it is currently bound to
					Participant currentConsumerParticipant = videoConsumer.participant();
					// A consumer can serve only one participant. Unbinding it from the old one
					// first ensures the old participant does not hold a reference to the same
					// consumer.
					if (currentConsumerParticipant != null) {
						currentConsumerParticipant.videoConsumer(null);
					}

					// onBind must run before the checks below, since they read
					// videoConsumer.participant() and expect it set by onBind.
					videoConsumer.onBind(call, this);

					if (videoConsumer.participant() != this) {
						log.i("The consumer [%s] should save the participant [%s]", videoConsumer, this);
					}

					// prepare current video proc if any
					if (isSendingVideo.get()) {
						videoConsumer.onStart();

						// push the last cached frame, if any
						Frame frame = call.frameFetcher.videoFrameCache.get(this == call.conference().activeSpeaker() ? Frame.MAIN_SPEAKER_PID : id);
						if (frame != null) {
							videoConsumer.onFrame(frame);
						}
					}

					// Stored only after binding and starting succeed; a null argument leaves the
					// reference cleared by teardownConsumer.
					videoConsumerReference = new WeakReference<>(videoConsumer);
				}
			}
		}
	}

	/**
	 * @return the current bind VideoConsumer, null otherwise
	 */
	public @Nullable VideoConsumer videoConsumer() {
		return videoConsumerReference.get();
	}

	/**
	 * Stop current video and dispose of the associated VideoConsumer.
	 */
	public void releaseVideoConsumer() {
		log.d("releaseVideoConsumer()");

		teardownConsumer();
	}

	/**
	 * Is participant an admin?
	 */
	public boolean isAdmin() {
		return isAdmin;
	}

	public boolean isSendingVideo() {
		return isSendingVideo.get();
	}

	public boolean isTalking() {
		return isTalking.get();
	}

	/**
	 * Stop or re-enable receiving audio
	 */
	public void deafen(boolean deafened) {
		if (log.d) log.d("deafen(%b)", deafened);

		if (ensureNotTeardown() &&
						Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
						Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE) &&
						Preconditions.enforceConferenceAdmin(log, call.conference())
						) {
			// Repeating the current state is only logged; the control is still sent to native
			// code.
			if (isDeafened == deafened) {
				if (deafened) {
					log.i("Participant is already [deafened]");
				} else {
					log.i("Participant is not [deafened]");
				}
			}

			if (deafened) {
				nativeInterface.control(Control.DEAFEN, id);
			} else {
				nativeInterface.control(Control.UNDEAFEN, id);
			}
		}
	}
	public boolean isDeafened() {
		return isDeafened;
	}

	/**
	 * Mute or unmute audio transmission
	 */
	public void mute(boolean muted) {
		if (log.d) log.d("mute(%b)", muted);

		if (ensureNotTeardown() &&
						Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
						Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE) &&
						Preconditions.enforceConferenceAdmin(log, call.conference())
						) {
			if (isMuted == muted) {
				if (muted) {
					log.i("Participant is already [muted]");
				} else {
					log.i("Participant is not [muted]");
				}
			}

			if (muted) {
				nativeInterface.control(Control.MUTE, id);
			} else {
				nativeInterface.control(Control.UNMUTE, id);
			}
		}
	}
	public boolean isMuted() {
		return isMuted;
	}

	/**
	 * Lock or unlock this participant as speaker
	 */
	public void lock(boolean locked) {
		if (log.d) log.d("lock(%b)", locked);

		if (ensureNotTeardown() &&
						Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
						Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE) &&
						Preconditions.enforceConferenceAdmin(log, call.conference())
						) {
			if (isLocked == locked) {
				if (locked) {
					log.i("Participant is already [locked]");
				} else {
					log.i("Participant is not [locked]");
				}
			}

			if (locked) {
				nativeInterface.control(Control.LOCK_SPEAKER, id);
			} else {
				nativeInterface.control(Control.UNLOCK_SPEAKER, id);
			}
		}
	}
	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * Kick a participant
	 */
	public void kick() {
		log.d("kick()");

		if (ensureNotTeardown() &&
		    Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
		    Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE) &&
		    Preconditions.enforceConferenceAdmin(log, call.conference())
		) {
			// Kick has no local state check; it is always sent once the teardown, status and admin
			// preconditions pass.
			nativeInterface.control(Control.KICK, id);
		}
	}

	private boolean ensureNotTeardown() {
		if (isTeardown) {
			log.i("Participant must not be [teardown]");
		}
		return !isTeardown;
	}

	/**
	 * Dispose of any resource this participant was allowed to use and drop its call and Rtcc references.
	 */
	void teardown() {
		log.d("teardown(%d)", id);

		// Set first so that any call that arrives during teardown is rejected by ensureNotTeardown
		// before call and rtcc become null.
		isTeardown = true;

		// get rid of potential consumer
		teardownConsumer();

		call = null;
		rtcc = null;
	}

	private void teardownConsumer() {
		final VideoConsumer videoConsumer = videoConsumerReference.get();
		if (videoConsumer != null) {
			// onStop is sent only to a started consumer, so it is never stopped twice. onUnbind is
			// always sent.
			if (videoConsumer.isStarted()) {
				videoConsumer.onStop();
			}

			videoConsumer.onUnbind();
			if (videoConsumer.participant() != null) {
				log.i("The consumer [%s] should release its participant to avoid leak", videoConsumer);
			}

			videoConsumerReference.clear();
		}
	}

	@Override
	public String toString() {
		// The output begins with "Participant{, id=" because the first appended piece starts with
		// a comma.
		return "Participant{" +
						", id=" + id +
						", uid='" + uid + '\'' +
						", displayName='" + displayName + '\'' +
						", isAdmin=" + isAdmin +
						", isSendingVideo=" + isSendingVideo +
						", isTalking=" + isTalking +
						", isLocked=" + isLocked +
						", isDeafened=" + isDeafened +
						", isMuted=" + isMuted +
						'}';
	}
}
