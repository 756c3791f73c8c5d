package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * Module to create or retrieve ad-hoc, scheduled or permanent meeting points
 */
public class MeetingPointModule {
	private static final Logger log = Logger.MEETING_POINT;

	@NonNull private final Rtcc rtcc;

	@NonNull protected final HashMap<String, MeetingPoint> meetingPoints = new HashMap<>();

	@NonNull private final Native nativeInterface;
	protected MeetingPoint pendingMeetingPoint;

	MeetingPointModule(@NonNull final Rtcc rtcc, @NonNull final Native nativeInterface) {
		this.rtcc = rtcc;
		this.nativeInterface = nativeInterface;
	}

	/**
	 * @return Rtcc instance that created or was used to get this module.
	 */
	@NonNull
	public Rtcc rtcc() {
		return rtcc;
	}

	/**
	 * Attempt to create a meeting point of one of the supported type described in
	 * {@link MeetingPoint.Config}.
	 * The creation completes asynchronously; its result is posted as events on the Rtcc bus.
	 *
	 * @param meetingPointConfig {@link MeetingPoint#config()}
	 * @return MeetingPoint in `create` status or null with warning if there's a MeetingPoint
	 * creation ongoing or if the {@link Rtcc.Status} is not
	 * {@link Rtcc.Status#CONNECTED}.
	 * @throws NullPointerException meetingPointConfig is null
	 */
	@Nullable
	public MeetingPoint create(final MeetingPoint.Config meetingPointConfig) {
		if (log.d) log.d("create(%s)", meetingPointConfig);
		if (meetingPointConfig == null) throw RtccExceptions.newNullPointerException("[config] must not be null");

		if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
			if (pendingMeetingPoint != null) {
				log.e("A MeetingPoint is [pending]");
			} else {
				// Only one creation may be in flight, because the native result for a create
				// (reason 1) carries no mpid known beforehand and is matched to this pending
				// instance. It stays out of the map until handleConfig receives its DataUrl and
				// can key it by mpid.
				final MeetingPoint meetingPoint = pendingMeetingPoint = new MeetingPoint(rtcc, MeetingPoint.Native.JNI, meetingPointConfig);
				$create(meetingPointConfig);
				return meetingPoint;
			}
		}

		return null;
	}

	/**
	 * @param config a concrete type of {@link MeetingPoint.Config}
	 * @see #create(MeetingPoint.Config)
	 */
	protected void $create(@NonNull final MeetingPoint.Config config) {
		// The first argument is the native type code: 0 permanent, 1 scheduled, 2 adhoc. Only
		// Scheduled passes start and end times; the others send 0 for both. A config of any other
		// subclass sends nothing, so the pending instance is never resolved and further create
		// calls are refused.
		if (config instanceof MeetingPoint.Config.Permanent) {
			nativeInterface.create(Constants.MeetingPointType.PERMANENT, config.title, config.location, 0, 0);
		} else if (config instanceof MeetingPoint.Config.Scheduled) {
			nativeInterface.create(Constants.MeetingPointType.SCHEDULED, config.title, config.location,
							((MeetingPoint.Config.Scheduled) config).startTime, ((MeetingPoint.Config.Scheduled) config).endTime);
		} else if (config instanceof MeetingPoint.Config.Adhoc) {
			nativeInterface.create(Constants.MeetingPointType.ADHOC, config.title, config.location, 0, 0);
		}
	}

	/**
	 * Get or create a {@link MeetingPoint} with an associated unique ID.
	 * The first call to this method will create MeetingPoint and keep it in a map,
	 * the next calls will return the same MeetingPoint instance.
	 * This method is useful to handle MeetingPoint from multiple pages or services.
	 *
	 * @param mpid required, unique, stable identifier
	 * @return the existing or created MeetingPoint instance.
	 * @see #asHost(String)
	 * @throws NullPointerException if [mpid] is null
	 * @throws IllegalArgumentException if [mpid] is not valid
	 */
	@NonNull
	public MeetingPoint asAttendee(final String mpid) {
		if (log.d) log.d("asAttendee(%s)", mpid);
		if (mpid == null) throw RtccExceptions.newNullPointerException("[mpid] must not be null");
		if (!Input.MPID.isValid(mpid)) throw RtccExceptions.newIllegalArgumentException(String.format("[mpid] must be [%s] but is [%s]", Input.MPID, mpid));

		return get(mpid, false);
	}

	/**
	 * Get or create a {@link MeetingPoint} with an associated unique ID, as host.
	 * The first call to this method will create MeetingPoint and keep it in a map,
	 * the next calls will return the same MeetingPoint instance.
	 * This method is useful to handle MeetingPoint from multiple pages or services.
	 *
	 * @param mpid required, unique, stable identifier
	 * @return the existing or created MeetingPoint instance
	 * @see #asAttendee(String)
	 * @throws NullPointerException if [mpid] is null
	 * @throws IllegalArgumentException if [mpid] is not valid
	 */
	@NonNull
	public MeetingPoint asHost(final String mpid) {
		if (log.d) log.d("asHost(%s)", mpid);
		if (mpid == null) throw RtccExceptions.newNullPointerException("[mpid] must not be null");
		if (!Input.MPID.isValid(mpid)) throw RtccExceptions.newIllegalArgumentException(String.format("[mpid] must be [%s] but is [%s]", Input.MPID, mpid));

		return get(mpid, true);
	}

	/**
	 * Attempt to find a {@link MeetingPoint} within the "meetingPoints" map with a specific [mpid].
	 * If there's no MeetingPoint available, create it and put to the same map.
	 *
	 * @param mpid {@link MeetingPoint#id()}
	 * @param isHost {@link MeetingPoint#isHost()}
	 * @return the existing or created MeetingPoint instance
	 */
	@NonNull
	private synchronized MeetingPoint get(@NonNull final String mpid, final boolean isHost) {
		// Synchronized so that two callers asking for the same mpid share one instance rather than
		// each putting its own into the map.
		MeetingPoint meetingPoint = meetingPoints.get(mpid);
		if (meetingPoint == null) {
			meetingPoint = new MeetingPoint(rtcc, MeetingPoint.Native.JNI, mpid, isHost);
			meetingPoints.put(mpid, meetingPoint);
		} else {
			// an existing instance takes the role of the latest request
			meetingPoint.isHost = isHost;
		}
		return meetingPoint;
	}

	/**
	 * Remove the MeetingPoint from the `meetingPoints` map and clear it if it is the pending one.
	 *
	 * @param mpid {@link MeetingPoint}
	 * @throws NullPointerException if mpid is null
	 * @throws IllegalArgumentException if mpid is not valid
	 */
	public void remove(final String mpid) {
		if (log.d) log.d("remove(%s)", mpid);
		if (mpid == null) throw RtccExceptions.newNullPointerException("[mpid] must not be null");
		if (!Input.MPID.isValid(mpid)) throw RtccExceptions.newIllegalArgumentException(String.format("[mpid] must be [%s] but is [%s]", Input.MPID, mpid));

		// This step is not synchronized, unlike get and the handlers, so a concurrent native
		// callback can still see the entry being removed.
		meetingPoints.remove(mpid);
		// A pending instance is normally not in the map, so this check also clears a create that
		// is still waiting when its id matches.
		if (pendingMeetingPoint != null && mpid.equals(pendingMeetingPoint.id())) {
			pendingMeetingPoint = null;
		}
	}

	synchronized void handleError(final int command, final int action, final String mpid, @Nullable final String errorMessage) {
		// An error for an mpid missing from the map is taken as a failed create. The pending
		// instance gets a CREATE error and is dropped, which allows the next create call.
		final MeetingPoint meetingPoint = meetingPoints.get(mpid);
		if (meetingPoint == null) {
			if (pendingMeetingPoint != null) {
				rtcc.bus.post(new ErrorEvent(pendingMeetingPoint, ErrorEvent.Action.CREATE, errorMessage));
				pendingMeetingPoint = null;
			} else {
				log.e("Error: but unknown MeetingPoint mpid=%s cmd=%x action=%x message=%s",
								mpid, command, action, errorMessage);
			}
		} else {
			rtcc.bus.post(new ErrorEvent(meetingPoint, findCorrespondingError(command, action), errorMessage));
		}
	}

	/**
	 * Handle the result of a meeting point configuration command (create, update, delete, details).
	 *
	 * @param reason the configuration command the data belongs to
	 * @param data  the payload, a [MeetingPoint.DataUrl] or [MeetingPoint.DataDetails]
	 */
	synchronized void handleConfig(final int reason, @Nullable final Object data) {
		// Reason 1 resolves the pending instance and needs no mpid. Every other reason looks up
		// the map by the mpid inside the payload, so a payload of neither type is logged and
		// ignored.
		if (data == null) return;

		final MeetingPoint.DataUrl dataUrl = data instanceof MeetingPoint.DataUrl ? (MeetingPoint.DataUrl) data : null;
		final MeetingPoint.DataDetails dataDetails = data instanceof MeetingPoint.DataDetails ? (MeetingPoint.DataDetails) data : null;

		MeetingPoint meetingPoint;
		if (reason == Constants.MeetingPointConfig.CREATED) {
			meetingPoint = pendingMeetingPoint;
		} else {
			if (dataUrl != null) {
				meetingPoint = meetingPoints.get(dataUrl.mpid);
			} else if (dataDetails != null) {
				meetingPoint = meetingPoints.get(dataDetails.mpid);
			} else {
				meetingPoint = null;
			}
		}
		if (meetingPoint == null) {
			log.e("MeetingPoint is [null]");
			return;
		}

		// Accepted (status, reason) pairs: CREATING takes 1 (url), 3 (url) and 5 (details, which
		// finishes creation). HOSTED, CREATED and STOPPED take 2, 3, 4 and 5. Any other pair falls
		// through to the log at the end.
		switch (meetingPoint.status()) {
			case CREATING:
				switch (reason) {
					case Constants.MeetingPointConfig.CREATED:
						if (dataUrl == null) {
							log.e("Missing [data] to create MeetingPoint");
							return;
						}

						// Clear the pending slot and register by mpid before details() is called,
						// because the later details reply (reason 5) is found through the map, not
						// through pendingMeetingPoint.
						this.pendingMeetingPoint = null;
						meetingPoints.put(dataUrl.mpid, meetingPoint);

						meetingPoint.handle(dataUrl);
						// now we need to get the details of the meeting point
						meetingPoint.details();
						return;
					case Constants.MeetingPointConfig.URL:
						meetingPoint.handle(dataUrl);
						return;
					case Constants.MeetingPointConfig.DETAILS:
						meetingPoint.handle(dataDetails);
						// The instance only becomes CREATED once its details have arrived, not
						// when the url arrives, so listeners see a StatusEvent only after both
						// steps.
						meetingPoint.updateStatus(MeetingPoint.Status.CREATED);
						rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.CREATED));
						return;
				}
				break;
			case HOSTED:
			case CREATED:
			case STOPPED:
				switch (reason) {
					case Constants.MeetingPointConfig.UPDATED:
						meetingPoint.handle(dataUrl);
						meetingPoint.details();
						return;
					case Constants.MeetingPointConfig.DELETED:
						meetingPoint.updateStatus(MeetingPoint.Status.DELETED);
						rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.DELETED));
						return;
					case Constants.MeetingPointConfig.URL:
						meetingPoint.handle(dataUrl);
						return;
					case Constants.MeetingPointConfig.DETAILS:
						meetingPoint.handle(dataDetails);
						rtcc.bus.post(new UpdateEvent(meetingPoint));
						return;
				}
				break;
		}
		log.i("Invalid [param] [%s] in status [%s]", Constants.MeetingPointConfig.valueOf(reason), meetingPoint.status());
	}

	/**
	 * Handle a meeting point control message (host, accept, deny, cancel, stop, join, invite, lock).
	 * An unknown meeting point is created for the incoming requests.
	 *
	 * @param type  the type of meeting point action
	 * @param data  the payload to convert to [MeetingPoint.DataControl]
	 */
	synchronized void handleControl(final int type, @Nullable final Object data) {
		// The instanceof test already rejects null; the explicit null check only makes the early
		// return read plainly.
		if (data == null || !(data instanceof MeetingPoint.DataControl)) return;
		final MeetingPoint.DataControl dataControl = (MeetingPoint.DataControl) data;

		MeetingPoint meetingPoint = meetingPoints.get(dataControl.mpid);
		if (meetingPoint == null) {
			// Only accept, deny, cancel, join (2, 3, 4, 6) and invite (7) may create an unknown
			// meeting point. Any other control type for an unknown mpid is dropped.
			switch (type) {
				case Constants.MeetingPointControl.ACCEPTED:
				case Constants.MeetingPointControl.DENIED:
				case Constants.MeetingPointControl.CANCELLED:
				case Constants.MeetingPointControl.REQUESTED:
					// an outgoing sixdigits call being set up is replaced by the meeting point
					final Call pendingCall = rtcc.call().get();
					final User user = rtcc.user();
					// An outbound call still CREATING under a SixDigits user is ended, because
					// this incoming meeting point replaces it. Invite (7) never ends a call.
					if (pendingCall != null &&
									pendingCall.status() == Call.Status.CREATING &&
									pendingCall.type() == Call.Type.CALL_OUTBOUND &&
									user != null &&
									user instanceof User.SixDigits) {
						log.i("Incoming MeetingPoint detected! It will replace the current sixdigits call");
						pendingCall.end();
					}
					break;
				case Constants.MeetingPointControl.INVITED:
					break;
				default:
					log.e("MeetingPoint is [null]");
					return;
			}
			meetingPoint = new MeetingPoint(rtcc, MeetingPoint.Native.JNI, dataControl);
			meetingPoints.put(meetingPoint.id(), meetingPoint);
		}

		switch (type) {
			case Constants.MeetingPointControl.HOSTED:
				meetingPoint.updateStatus(MeetingPoint.Status.HOSTED);
				rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.HOSTED));
				break;
			case Constants.MeetingPointControl.REQUESTED:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.JOIN, dataControl.uid, dataControl.displayname));
				break;
			case Constants.MeetingPointControl.INVITED:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.INVITE, dataControl.uid, dataControl.displayname));
				break;
			case Constants.MeetingPointControl.STOPPED:
				// Stop moves a hosted point back to CREATED, yet the event reports STOPPED.
				// Listeners therefore see STOPPED while status() returns CREATED.
				if (meetingPoint.status() == MeetingPoint.Status.HOSTED) {
					meetingPoint.updateStatus(MeetingPoint.Status.CREATED);
				}
				rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.STOPPED));
				break;
			case Constants.MeetingPointControl.ACCEPTED:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.ACCEPT, dataControl.uid, dataControl.displayname));
				break;
			case Constants.MeetingPointControl.DENIED:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.DENY, dataControl.uid, dataControl.displayname));
				break;
			case Constants.MeetingPointControl.CANCELLED:
				rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.CANCEL, dataControl.uid, dataControl.displayname));
				break;
			case Constants.MeetingPointControl.LOCKED:
			case Constants.MeetingPointControl.AUTOACCEPT:
			case Constants.MeetingPointControl.DEFAULT:
				// Types 8 to 10 are passed unchanged to updateLock; the lock state is read back
				// through lock() for the event.
				meetingPoint.updateLock(type);
				rtcc.bus.post(new LockEvent(meetingPoint, meetingPoint.lock()));
			break;
			default:
				log.i("Invalid [param] [%s] in status [%s]", Constants.MeetingPointControl.valueOf(type), meetingPoint.status());
		}
	}

	/**
	 * Not synchronized, and it posts no events for the dropped points or the pending creation.
	 */
	void teardown() {
		meetingPoints.clear();
		this.pendingMeetingPoint = null;
	}

	/**
	 * @return the current MeetingPoint waiting for action or null
	 */
	@Nullable
	public MeetingPoint pending() {
		return pendingMeetingPoint;
	}

	/**
	 * Maps a native command and action pair to an error action. Command 0x3000 carries the config
	 * reasons and 0x3010 the control types, using the same numbering as handleConfig and
	 * handleControl. Unmatched pairs yield UNKNOWN.
	 */
	private static ErrorEvent.Action findCorrespondingError(final int command, final int action) {
		switch (command) {
			case 0x3000:
				switch (action) {
					case 0x01: return ErrorEvent.Action.CREATE;
					case 0x02: return ErrorEvent.Action.UPDATE;
					case 0x04: return ErrorEvent.Action.DELETE;
					case 0x05: return ErrorEvent.Action.DETAILS;
				}
				break;
			case 0x3010:
				switch (action) {
					case 0x01: return ErrorEvent.Action.HOST;
					case 0x02: return ErrorEvent.Action.ACCEPT;
					case 0x03: return ErrorEvent.Action.DENY;
					case 0x04: return ErrorEvent.Action.CANCEL;
					case 0x05: return ErrorEvent.Action.STOP;
					case 0x06: return ErrorEvent.Action.JOIN;
					case 0x07: return ErrorEvent.Action.INVITE;
					case 0x08:
					case 0x09:
					case 0x0a: return ErrorEvent.Action.LOCK;
				}
				break;
		}
		return ErrorEvent.Action.UNKNOWN;
	}

	interface Native {
		Native JNI = new Native() {
			@Override
			public void create(final int type, final String title, final String location, final int startTime, final int endTime) {
				Jni.nCreateMeetingPoint(type, title, location, startTime, endTime);
			}
		};

		// type: 0 permanent, 1 scheduled, 2 adhoc
		void create(int type, String title, String location, int startTime, int endTime);
	}
}
