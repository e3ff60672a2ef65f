/*
 * Holds one route request and its reply: the two ends, the candidate places for an ambiguous end,
 * and an array of Codec trips, of which selectedStep picks the current one. parseBody fills the
 * fields from a reply body. With status 1 it only updates the first trip in place; otherwise it
 * rebuilds everything. parseFrom and the static read wrap parseBody for stored records, and
 * writeTo writes the same layout back with icon bytes taken from the IconCache. Many accessors
 * delegate to getCurrentStep, so they need steps set and selectedStep in range, while stepIndex
 * and state track the position inside that trip.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Element
	extends RequestTask
	implements Persistable, RecordSource, TokenStream
{
	/**
	 * Both labels are fetched once, when the class loads, and are returned unchanged by
	 * mapPointLabel and myLocationLabel.
	 */
	private static final String valueKey = AppContext.text(188);
	private static final String nameKey = AppContext.text(297);
	/**
	 * Taken from instanceCount in the constructor; getSerialId adds selectedStep to it.
	 */
	private final int serial;
	/**
	 * Starts at 1 and is incremented before use, so the first element gets serial 2 (1 + 1).
	 */
	private static int instanceCount = 1;

	/**
	 * Read from body field 1. It is forced to 4 when the body has no modes, has more trips than
	 * getType allows, or no trip fit in memory. Values 1, 3, 4, 5 and 6 make isTerminal true, and
	 * 3 is the case hasStartIssue and hasEndIssue check.
	 */
	public int kind = -1;
	/**
	 * First value of body field 2. writeTo stores it back there, and the static read uses it to
	 * choose the subclass.
	 */
	private int mode = -1;
	private int encoding;
	public IconCache cache;
	public int status;
	public Date departure;
	public GeoPoint origin;
	/**
	 * Candidates for the origin from parseAlternates, or null when the start is unambiguous;
	 * writeTo then writes point kind 0 instead of 1.
	 */
	public GeoPoint[] primaryItems;
	public GeoPoint destination;
	public GeoPoint[] alternateItems;
	public ProtoMessage routeData;
	public ProtoMessage timeData;
	public int timeOffset;
	public String summary;
	/**
	 * One trip per field-8 group of the body. A slot is null when its trip failed validation.
	 */
	public Codec[] steps;
	/**
	 * Starts empty, so getTypeCount, hasWarnings and the writeTo loops work before any parse.
	 */
	public SearchSerializer[] notices = new SearchSerializer[0];
	public ProtoMessage[] warnings = new ProtoMessage[0];
	public int routeOptions;
	public int marker;
	/**
	 * Parallel to routeMessages: entry i holds field 1 of the i-th leg message.
	 */
	public int[] legIndexes;
	public ProtoMessage[] routeMessages;
	/**
	 * Set from record field 5 in parseFrom, which is the stepIndex writeTo stored; restoreState
	 * seeks to it. The route constructor sets -1.
	 */
	public int routeCount;
	/**
	 * Set by markComplete and cleared when parseBody updates a trip in place.
	 */
	public boolean reroute;
	/**
	 * Number of trips parsed, capped at getType(); writeTo serializes exactly this many entries of
	 * steps.
	 */
	public int stepCount;
	/**
	 * Index into steps. parseBody first sets it from getRouteType, then parseFrom replaces it with
	 * stored field 4.
	 */
	public int selectedStep;
	public int stepIndex;
	/**
	 * True once the start has resolved to a place or to candidates; kind 3 starts both flags
	 * false.
	 */
	private boolean hasFirstPoint;
	private boolean hasLastPoint;
	/**
	 * read(DataInput) logs the milliseconds elapsed since this value.
	 */
	private long createdMillis;
	/**
	 * True only when every parsed trip is valid and has a caption; getDescription appends the
	 * caption only then.
	 */
	private boolean complete;
	private GeoPoint savedStart;
	private GeoPoint savedEnd;
	/**
	 * Set after a parse and by markDirty, cleared by clearDirty; canPlay, isLoaded and hasPlace
	 * read it.
	 */
	public boolean loaded;
	public int travelMode;
	/**
	 * 0 means hidden, and seek turns 0 into 1. With 3, writeTo does not store stepIndex.
	 */
	public byte state;
	/** True while the route is followed live on the map. */
	public boolean active;
	/** The element itself, as the route the memory copies of a favourite are rebuilt from. */
	public final Element data = this;
	/** The start and end picked from the alternates, applied by commit. */
	public GeoPoint current;
	public GeoPoint selected;
	public boolean finished;
	/** -1 asks for earlier trips, 1 for later ones, 0 for the trips at the time given. */
	public int alternativeDirection;
	public String title;
	private LocationEntity first;
	private LocationEntity last;
	/** Step to select when the route is next shown, -1 for none. */
	public int pendingStepIndex = -1;
	/**
	 * Guards instanceCount, so elements built on different threads never take the same serial.
	 */
	private static final Object lock = new Object();
	/**
	 * getDescription formats joinFormat with start and end time, then withTimeFormat with that
	 * range and the duration.
	 */
	private static final String joinFormat = AppContext.text(446);
	private static final String withTimeFormat = AppContext.text(278);

	/**
	 * The empty arrays let toMessage and writeTo loop zero times before any parse.
	 */
	public Element(IconCache cache)
	{
		legIndexes = new int[0];
		routeMessages = new ProtoMessage[0];
		this.cache = cache;
		int next;

		synchronized (lock)
		{
			next = instanceCount + 1;
			instanceCount = next;
		}

		serial = next;
		createdMillis = System.currentTimeMillis();
	}

	/**
	 * A negative index hides the element. A non-negative one shows it only if it was hidden, so
	 * other state values are kept.
	 */
	public final void seek(int index)
	{
		stepIndex = index;

		if (index >= 0)
		{
			if (state == 0)
			{
				state = 1;
			}
		}
		else
		{
			state = 0;
		}
	}

	public abstract int getType();

	public abstract int getRouteType();

	/**
	 * Size of notices, the array getTypeInfo indexes.
	 */
	public final int getTypeCount()
	{
		return notices.length;
	}

	public final int capacity()
	{
		return stepIndex;
	}

	/**
	 * Same value as getState.
	 */
	public final byte readByte()
	{
		return state;
	}

	public final GeoPoint getOrigin()
	{
		return origin;
	}

	public final GeoPoint getDestination()
	{
		return destination;
	}

	public static GeoPoint getDestination(Element element)
	{
		return element.destination;
	}

	/**
	 * True when either end, origin or destination, has an address.
	 */
	public final boolean hasOriginAddress()
	{
		return ((origin != null && origin.hasAddress())
			|| (destination != null && destination.hasAddress()));
	}

	/**
	 * Needs a current trip whenever neither end has a label, since isLabeled is then asked of it.
	 */
	public final boolean hasLabel()
	{
		return ((origin != null && !StringUtil.isEmpty(origin.label))
			|| (destination != null && !StringUtil.isEmpty(destination.label))
			|| getCurrentStep().isLabeled());
	}

	public final ItemList[] getMarkers()
	{
		return getCurrentStep().pointLists;
	}

	public final ProtoMessage getRouteData()
	{
		return getCurrentStep().stepData;
	}

	public final boolean isComplete()
	{
		return getCurrentStep().finished;
	}

	public final boolean hasSummary()
	{
		return getCurrentStep().summarized;
	}

	public final int getTravelMode()
	{
		return getCurrentStep().travelType;
	}

	public final int getDuration()
	{
		return getCurrentStep().timeValue;
	}

	/**
	 * Guards the null current trip and returns 0 for it, unlike most delegating accessors.
	 */
	public final int size()
	{
		return ((getCurrentStep() != null) ? getCurrentStep().getItemCount() : 0);
	}

	public final int getEndOffset()
	{
		return ((getCurrentStep() != null)
			? getCurrentStep().lastOffset() : 0);
	}

	/**
	 * True while status is anything but 1, that is, until markComplete runs or after
	 * onOptionsChanged.
	 */
	public final boolean isDirty()
	{
		return (!isStatusOne());
	}

	public final boolean isModeZero()
	{
		return (mode == 0);
	}

	public final boolean hasLegs()
	{
		return (primaryItems != null || alternateItems != null);
	}

	public final boolean hasWarnings()
	{
		return (warnings.length > 0);
	}

	public final boolean isModeOne()
	{
		return (mode == 1);
	}

	public final boolean isStatusOne()
	{
		return (status == 1);
	}

	/**
	 * Skips the null slots left by invalid trips; steps itself must be non-null.
	 */
	public final boolean hasStepData()
	{
		for (int index = 0; index < steps.length; index++)
		{
			if (steps[index] != null && steps[index].stepData != null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True once the RequestTask id has been assigned.
	 */
	public final boolean isReady()
	{
		return (this.id != RequestTask.unassignedId);
	}

	public final boolean hasEndIssue()
	{
		return (kind == 3 && !hasLastPoint);
	}

	public final boolean hasStartIssue()
	{
		return (kind == 3 && !hasFirstPoint);
	}

	/**
	 * Scans the steps of the current trip up to getEndOffset and stops at the first one with a
	 * non-negative start time.
	 */
	public final boolean hasDepartureAt()
	{
		for (int index = 0; index < getEndOffset(); index++)
		{
			if (getCoordinate(index).startTime() >= 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Point kind 0 or 1 counts as a resolved end. parseBody adds kind 2 separately with |=.
	 */
	private static boolean hasKnownKind(ProtoMessage message)
	{
		int pointKind = message.getInt(6);
		return (pointKind == 0 || pointKind == 1);
	}

	/**
	 * Field 9 holds 4 bytes per extra point, plus one point. Example: 12 bytes give 12 / 4 + 1 =
	 * 4; no field gives 1.
	 */
	public static int pointCount(ProtoMessage message)
	{
		byte[] cells = message.getBytes(9);
		return ((cells != null) ? ((cells.length / 4) + 1) : 1);
	}

	/**
	 * Field 13 is where pointMessage writes the byte-encoded points for formats other than 1, so
	 * its presence yields 4.
	 */
	public static int encodingOf(ProtoMessage message)
	{
		if (!message.has(13))
		{
			return 1;
		}

		return 4;
	}

	public static boolean isAllowed()
	{
		return (!AppContext.isRestricted());
	}

	/**
	 * Unlike seek, this sets stepIndex without touching state.
	 */
	public static int markCollapsed(Element element, int index)
	{
		element.stepIndex = index;
		return index;
	}

	public static int setEncoding(Element element, int value)
	{
		element.encoding = value;
		return value;
	}

	/**
	 * Returns null only when steps is null or empty (a reply without routes). Most callers below
	 * dereference the result, so they need steps to be set.
	 */
	public final Codec getCurrentStep()
	{
		// Also returns null when selectedStep is not below steps.length. A non-null result can
		// still be an empty slot, since invalid trips are stored as null.
		return (steps != null && selectedStep < steps.length ? steps[selectedStep] : null);
	}

	public static int getEncoding(Element element)
	{
		return element.encoding;
	}

	/**
	 * Needs steps non-null. It fits the start and end point lists of the selected trip together
	 * with its extent.
	 */
	public final ZoomLevel zoomFor(NetworkSender sender)
	{
		if (selectedStep >= 0 && selectedStep < steps.length)
		{
			Codec step = steps[selectedStep];
			return sender.fit(new ItemList[]{ step.startPoints, step.endPoints },
				Codec.extentOf(step));
		}

		return null;
	}

	/**
	 * Returns null for an index outside notices rather than throwing.
	 */
	public final SearchSerializer getTypeInfo(int index)
	{
		if (index >= 0 && index < notices.length)
		{
			return notices[index];
		}

		return null;
	}

	/**
	 * This and the delegating methods below use the current trip, so one must be selected.
	 */
	public final ItemState getBufferAt(int index)
	{
		return getCurrentStep().stateAt(index);
	}

	public final Codec getCoordinate(int index)
	{
		return getCurrentStep().stepAt(index);
	}

	public final long getTimeAt(int index)
	{
		return getCurrentStep().timeAt(index);
	}

	public final void flagStep(int index)
	{
		getCurrentStep().flag(index);
	}

	public final void unflagStep(int index)
	{
		getCurrentStep().unflag(index);
	}

	public final boolean isStepSet(int index)
	{
		return getCurrentStep().isFlagged(index);
	}

	public final int stepValueAt(int index)
	{
		return getCurrentStep().valueAt(index);
	}

	public final int indexOf(int index)
	{
		return index;
	}

	/**
	 * State of the step at the current position, stepIndex.
	 */
	public final ItemState getBuffer()
	{
		return getBufferAt(stepIndex);
	}

	/**
	 * Keeps references to both ends; restoreEnds puts them back, undoing any setOrigin,
	 * setDestination or parse done in between.
	 */
	public final void saveEnds()
	{
		savedStart = origin;
		savedEnd = destination;
	}

	public final void restoreEnds()
	{
		origin = savedStart;
		destination = savedEnd;
	}

	/**
	 * Only point kinds 1 and 2 carry candidates in field 7. A single candidate counts as no
	 * choice. Example: count 1 gives null, count 3 gives three points.
	 */
	public static GeoPoint[] parseAlternates(ProtoMessage message)
	{
		int pointKind = message.getInt(6);
		int count = message.getCount(7);

		if ((pointKind == 2 || pointKind == 1))
		{
			GeoPoint[] points = new GeoPoint[count];

			for (int index = 0; index < count; index++)
			{
				points[index] = GeoPoint
					.fromMessage(message.getMessageAt(7, index), message);
			}

			if (points.length > 1)
			{
				return points;
			}
		}

		return null;
	}

	/**
	 * A null or blank place takes the update whole. Types 3 and 4 keep their own name. Other types
	 * take the update's name, or its address when the name is empty. The label always comes from
	 * the update.
	 */
	public static GeoPoint mergePlace(GeoPoint place, GeoPoint update)
	{
		if (place == null || place.isBlank())
		{
			return update;
		}
		else
		{
			String name = null;

			if (place.type == 4 || place.type == 3)
			{
				name = place.name;
			}
			else
			{
				name = (!StringUtil.isEmpty(update.name)) ? 
					update.name : update.address;
			}

			return GeoPoint.withNames(place, name, update.label);
		}
	}

	public final void markDirty()
	{
		this.loaded = true;
	}

	/**
	 * With status 1, the next parseBody only refreshes the first trip instead of rebuilding.
	 */
	public final void markComplete()
	{
		status = 1;
		reroute = true;
	}

	/**
	 * Resets the position to the first step but leaves state as it is.
	 */
	public final void selectRoute(int index)
	{
		selectedStep = index;
		stepIndex = 0;
	}

	public final void clearDirty()
	{
		loaded = false;
	}

	public final void writeByte(byte value)
	{
		state = value;
	}

	public final void setOrigin(GeoPoint point)
	{
		this.origin = point;
	}

	public final void setDestination(GeoPoint point)
	{
		this.destination = point;
	}

	/**
	 * Record layout: root field 1 is the label, 2 the body, 3 the two ends, 4 selectedStep and 5
	 * stepIndex. Body fields mirror what parseBody reads. The output is cast to OutputStream, so
	 * it must be a stream such as DataOutputStream.
	 */
	public final void writeTo(DataOutput output) throws IOException
	{
		ProtoMessage root = new ProtoMessage(
			ProtoTypes.waypointListDescriptor);
		ProtoMessage body = new ProtoMessage(
			ProtoTypes.shapeDescriptor);
		body.setInt(1, kind);
		body.setInt(2, mode);

		if (departure != null)
		{
			body.setMessage(3, TimeUtils.fromDate(departure));
		}

		body.setInt(4, this.routeOptions);
		body.setInt(13, travelMode);
		// The order matters: parseBody takes the first field-5 group as the start and the second
		// as the end, and reads them only when there are exactly two.
		body.addMessage(5, placeMessage(origin, primaryItems));
		body.addMessage(5, placeMessage(destination, alternateItems));

		// Each trip goes in its own field-8 group under field 9, the shape both parseBody and
		// collectIds walk.
		for (int stepNumber = 0; stepNumber < stepCount; stepNumber++)
		{
			ProtoMessage group = body.newGroup(8);
			ProtoMessage trip = new ProtoMessage(
				ProtoTypes.tripDescriptor);
			steps[stepNumber].serializeTo(trip);
			group.addMessage(9, trip);
			body.addMessage(8, group);
		}

		for (int index = 0; index < notices.length; index++)
		{
			body.addMessage(12, notices[index].toRequest());
		}

		for (int index = 0; index < warnings.length; index++)
		{
			body.addMessage(16, warnings[index]);
		}

		// Stores only icons referenced by items in the written trips, with bytes from the cache.
		// Ids with missing or empty data are skipped, and the cache version goes in field 17.
		if (cache != null)
		{
			Hashtable ids = collectIds(body);    
			ProtoMessage icons = new ProtoMessage(ProtoTypes.iconDescriptor);
			icons.setInt(17, cache.version);

			Enumeration keys = ids.keys();
			while (keys.hasMoreElements())
			{
				long key = (Long) keys.nextElement();
				byte[] data = cache.getData(key);

				if (data != null && data.length != 0)
				{
					ProtoMessage entry = icons.newGroup(1);
					entry.setLong(2, key);
					entry.setBytes(3, data);
					icons.addMessage(1, entry);
				}
			}

			body.setMessage(10, icons);
		}

		for (int index = 0; index < routeMessages.length; index++)
		{
			body.addMessage(14, routeMessages[index]);
		}

		root.setMessage(2, body);
		// Both ends must be non-null here; parseFrom later hands these two messages to
		// GeoPoint.fromStored.
		root.addMessage(3, origin.toProto());
		root.addMessage(3, destination.toProto());

		if (!StringUtil.isEmpty(getLabel()))
		{
			root.setString(1, getLabel());
		}

		// With state 3 the step position is not stored.
		if (state != 3)
		{
			root.setInt(5, stepIndex);
		}

		root.setInt(4, selectedStep);
		// The size prefix lets the static read parse exactly this many bytes.
		output.writeInt(root.getDataSize());
		root.outputTo((OutputStream) output);    
	}

	/**
	 * Builds an overlay message: the index, both ends in field 2, type, status, route data and the
	 * leg messages.
	 */
	public final ProtoMessage toMessage(int index)
	{
		ProtoMessage message = new ProtoMessage(ProtoTypes.overlayDescriptor);
		message.addInt(1, index);
		addPlace(message, origin);
		addPlace(message, destination);
		message.setInt(5, getType());
		message.setInt(7, status);

		if (routeData != null)
		{
			message.setMessage(9, routeData);
		}

		message.addBool(11, true);

		for (int position = 0; position < routeMessages.length; position++)
		{
			message.addMessage(10, routeMessages[position]);
		}

		return message;
	}

	/**
	 * Point kind is 0 for a lone place and 1 when alternates exist. The place is written first in
	 * field 7, followed by each alternate not equal to it. parseAlternates later reads every
	 * field-7 entry, including the place.
	 */
	private static ProtoMessage placeMessage(GeoPoint place, GeoPoint[] alternates)
	{
		ProtoMessage message = new ProtoMessage(ProtoTypes.iconDescriptor).newGroup(5);
		int pointKind;

		if (alternates == null)
		{
			pointKind = 0;
		}
		else
		{
			pointKind = 1;
		}

		message.setInt(6, pointKind);
		message.addMessage(7, Codec.encodePlace(place));

		if (alternates != null)
		{
			for (int index = 0; index < alternates.length; index++)
			{
				GeoPoint alternate = alternates[index];

				if (!alternate.equals(place))
				{
					message.addMessage(7, Codec.encodePlace(alternate));
				}
			}
		}

		return message;
	}

	/**
	 * Needs a current trip. With both times and a summary the text is
	 * withTimeFormat(joinFormat(start, end), duration). A summary without times gives the duration
	 * alone. With nothing else and a travel mode above 0, the formatted mode is used. When
	 * complete, the trip caption is appended after a space.
	 */
	public final String getDescription()
	{
		StringBuffer buffer = new StringBuffer();
		String startTime = TimeUtils.formatTime(getRouteData());
		String endTime = TimeUtils.formatTime(getCurrentStep().arrivalMessage);
		String range;

		if (!StringUtil.isEmpty(startTime) && !StringUtil.isEmpty(endTime))
		{
			range = StringUtil.format(joinFormat, startTime, endTime);
		}
		else
		{
			range = "";
		}

		if (hasSummary())
		{
			String duration = TimeUtils.formatDuration(getDuration());

			if (!StringUtil.isEmpty(range))
			{
				buffer.append(StringUtil.format(withTimeFormat, range, duration));
			}
			else
			{
				buffer.append(duration);
			}
		}

		if (buffer.length() == 0 && getTravelMode() > 0)
		{
			buffer.append(ValueFormatter.formatValue(getTravelMode(), travelMode));
		}

		if (complete)
		{
			if (buffer.length() > 0)
			{
				buffer.append(" ");
			}

			buffer.append(getCurrentStep().caption);
		}

		return buffer.toString();
	}

	/**
	 * Reads the int size prefix writeTo wrote, then parses that many bytes. The input must also be
	 * an InputStream. Stored mode 1 gives a TextElement, 2 a RecordWriter, and anything else a
	 * Directions.
	 */
	public static Element read(DataInput input, IconCache cache) throws IOException
	{
		ProtoMessage message = new ProtoMessage(ProtoTypes.waypointListDescriptor);
		int length = input.readInt();
		message.parse((InputStream) input, length);
		int type = message.getMessage(2).getInt(2);
		Element element;

		// The route type stored in the body selects the concrete class
		if (type != 1)
		{
			if (type == 2)
			{
				element = new RecordWriter(cache);
			}
			else
			{
				element = new Directions(cache);
			}
		}
		else
		{
			element = new TextElement(cache);
		}

		// A false result from parseFrom is turned into an IOException.
		if (!element.parseFrom(message))
		{
			throw new IOException("Malformed directions stream.");
		}

		return element;
	}

	/**
	 * Walks body field-8 groups, then their field-9 trips, then the trips' field-10 items, and
	 * collects each field-12 long. The table serves as a set, so duplicate ids collapse to one
	 * key.
	 */
	private static Hashtable collectIds(ProtoMessage message)
	{
		Hashtable ids = new Hashtable();
		int groupCount = message.getCount(8);

		for (int groupIndex = 0; groupIndex < groupCount; groupIndex++)
		{
			ProtoMessage group = message.getMessageAt(8, groupIndex);
			int tripCount = group.getCount(9);

			for (int tripIndex = 0; tripIndex < tripCount; tripIndex++)
			{
				ProtoMessage trip = group.getMessageAt(9, tripIndex);
				int itemCount = trip.getCount(10);

				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
				{
					ProtoMessage item = trip.getMessageAt(10, itemIndex);

					if (item.has(12))
					{
						Long key = new Long(item.getLong(12));
						ids.put(key, key);
					}
				}
			}
		}

		return ids;
	}

	/**
	 * Lists the cache version and every key the cache holds, plus an options message with field 16
	 * set to 0.
	 */
	public final ProtoMessage toLegMessage()
	{
		ProtoMessage message = new ProtoMessage(ProtoTypes.markerDescriptor);

		if (cache != null)
		{
			message.setInt(2, cache.version);
			long[] keys = cache.getKeys();

			for (int index = 0; index < keys.length; index++)
			{
				message.addLong(3, keys[index]);
			}
		}

		ProtoMessage options = new ProtoMessage(null);
		options.addInt(16, 0);
		message.setMessage(1, options);
		return message;
	}

	/**
	 * Field-3 messages become the stored ends passed to parseBody. Field 4 replaces the
	 * selectedStep that parseBody set, but only when parsing succeeded.
	 */
	public final boolean parseFrom(ProtoMessage message)
	{
		ProtoMessage[] places = new ProtoMessage[message.getCount(3)];

		for (int index = 0; index < places.length; index++)
		{
			places[index] = message.getMessageAt(3, index);
		}

		if (message.has(1))
		{
			setLabel(message.getString(1));
		}

		this.routeCount = (int) ProtoReader.longValue(message, 5);
		boolean parsed = parseBody(message.getMessage(2), places);

		// timeData holds seconds, hence the factor: 1000 becomes 1,000,000 ms. It may still be
		// left over from an earlier parse when this body had none.
		if (timeData != null)
		{
			this.departure = new Date(timeData.getLong(1) * 1000);
		}

		if (parsed)
		{
			selectRoute((int) ProtoReader.longValue(message, 4));
		}

		return parsed;
	}

	public final boolean parseBody(ProtoMessage body, 
		ProtoMessage[] places)
	{
		// In-place path. A single trip is created when there are none, and the created flag is
		// passed to update. Trip group 0 is applied only when body kind is 0 and a group exists;
		// otherwise the trip is reset.
		if (isStatusOne())
		{
			reroute = false;
			boolean created = false;

			if (this.steps == null || this.steps.length == 0)
			{
				this.steps = 
					new Codec[]{ new Codec(this, false) };
				created = true;
			}

			if (body.getInt(1) == 0 && body.getCount(8) > 0)
			{
				ProtoMessage group = body.getMessageAt(8, 0);
				Codec.update(steps[0], group.getMessage(9), created);
			}
			else
			{
				Codec.resetTo(steps[0], 0);
			}

			this.loaded = true;
			return true;
		}
		else
		{
			// Full rebuild. Clearing steps first means a body without modes leaves no trips
			// behind.
			this.steps = null;
			this.stepCount = 0;
			travelMode = body.getInt(13);

			if (body.getCount(2) > 0)
			{
				mode = body.getIntAt(2, 0);
				selectedStep = getRouteType();
				kind = body.getInt(1);
				hasFirstPoint = !(kind == 3);
				hasLastPoint = !(kind == 3);

				if (body.has(3))
				{
					timeData = body.getMessage(3);
					timeOffset = ProtoReader.intValue(body, 4);
				}

				summary = body.getString(11);

				// Ends, trips, notices, icons and legs are read only when there are exactly two
				// field-5 groups.
				if (body.getCount(5) == 2)
				{
					ProtoMessage start = body.getMessageAt(5, 0);
					ProtoMessage startPoint = start.getMessageAt(7, 0);
					hasFirstPoint = hasKnownKind(start);

					if (hasFirstPoint)
					{
						// Stored places win over reply places; without them the reply point is
						// merged into the existing end by mergePlace.
						if (places != null && places.length >= 1)
						{
							this.origin = GeoPoint.fromStored(places[0], startPoint);
						}
						else
						{
							this.origin = 
								mergePlace(origin, GeoPoint.fromMessage(startPoint, start));
						}
					}

					primaryItems = parseAlternates(start);
					// Kind 2 counts as resolved for hasStartIssue even though origin is not set
					// from it; its candidates are already in primaryItems.
					hasFirstPoint |= (start.getInt(6) == 2);
					ProtoMessage end = body.getMessageAt(5, 1);
					ProtoMessage endPoint = end.getMessageAt(7, 0);
					hasLastPoint = hasKnownKind(end);

					if (hasLastPoint)
					{
						if (places != null && places.length >= 2)
						{
							this.destination = GeoPoint.fromStored(places[1], endPoint);
						}
						else
						{
							this.destination = 
								mergePlace(destination, GeoPoint.fromMessage(endPoint, end));
						}
					}

					alternateItems = parseAlternates(end);
					hasLastPoint |= (end.getInt(6) == 2);

					this.stepCount = body.getCount(8);

					// Caps trips at getType() and marks the reply terminal. Example: getType 3 and
					// 5 groups keep 3 trips and set kind to 4.
					if (this.stepCount > getType())
					{
						stepCount = getType();
						kind = 4;
					}

					steps = new Codec[stepCount];
					this.complete = true;
					int stepNumber = 0;

					try
					{
						for (; stepNumber < stepCount; stepNumber++)
						{
							ProtoMessage group = body.getMessageAt(8, stepNumber);
							this.steps[stepNumber] = new Codec(this, group.getMessage(9));

							if (!steps[stepNumber].valid)
							{
								steps[stepNumber] = null;
							}

							if (steps[stepNumber] == null || StringUtil.isEmpty(steps[stepNumber].caption))
							{
								this.complete = false;
							}
						}
					}
					catch (OutOfMemoryError error)
					{
						this.stepCount = stepNumber;
						steps[stepCount] = null;

						if (this.stepCount == 0)
						{
							kind = 4;
						}
					}

					int noticeCount = body.getCount(12);
					this.notices = new SearchSerializer[noticeCount];
					for (int index = 0; index < noticeCount; index++)
					{
						ProtoMessage notice = body.getMessageAt(12, index);
						this.notices[index] = new SearchSerializer(
							this, notice.getString(1), notice.getString(2), 
							ProtoReader.optionalValue(notice, 3));
					}

					int warningCount = body.getCount(16);
					warnings = new ProtoMessage[warningCount];
					for (int index = 0; index < warningCount; index++)
					{
						warnings[index] = body.getMessageAt(16, index);
					}

					// The version comes from field 17, and the ids this body references are passed
					// to retainKeys. Icon entries whose key is in the returned table are skipped;
					// all others are put into the cache. A null table puts every entry.
					if (cache != null)
					{
						ProtoMessage icons = body.getMessage(10);
						if (icons != null)
						{
							cache.setVersion(icons.getInt(17));
						}

						Hashtable ids = collectIds(body);
						Hashtable retained = cache.retainKeys(ids);

						if (icons != null)
						{
							int entryCount = icons.getCount(1);
							for (int index = 0; index < entryCount; index++)
							{
								ProtoMessage entry = icons.getMessageAt(1, index);
								if (entry != null)
								{
									long key = entry.getLong(2);
									if (retained == null || !retained
										.containsKey(new Long(key)))
									{
										cache.put(entry.getBytes(3), key);
									}
								}
							}
						}
					}

					// Keeps each leg message whole and its field 1 at the same index in
					// legIndexes.
					int legCount = body.getCount(14);
					legIndexes = new int[legCount];
					this.routeMessages = new ProtoMessage[legCount];
					for (int index = 0; index < legCount; index++)
					{
						ProtoMessage leg = body.getMessageAt(14, index);
						this.legIndexes[index] = leg.getInt(1);
						this.routeMessages[index] = leg;
					}

					this.loaded = true;
				}

				return true;
			}
			else
			{
				kind = 4;
				return true;
			}
		}
	}

	/**
	 * Format 1 uses Codec.pointsMessage. Any other format writes encoded bytes in field 13 with
	 * field 1 set to 4, the shape encodingOf reports as 4.
	 */
	public static ProtoMessage pointMessage(ItemList points, int format)
	{
		if (format != 1)
		{
			ProtoMessage message = new ProtoMessage(ProtoTypes.polylineDescriptor);
			message.setBytes(13, Codec.encodePoints(points));
			message.setInt(1, 4);
			return message;
		}
		else
		{
			return Codec.pointsMessage(points);
		}
	}

	/**
	 * Wraps the message in field 8 and adds the bytes in field 9 only when given.
	 */
	public static ProtoMessage segmentMessage(ProtoMessage message, byte[] data)
	{
		ProtoMessage wrapper = new ProtoMessage(null);
		wrapper.setMessage(8, message);

		if (data != null)
		{
			wrapper.setBytes(9, data);
		}

		return wrapper;
	}

	/**
	 * The last step gets the 'e' symbol and every other step the 't' symbol.
	 */
	public String getStepLabel(int index, IconCache iconCache)
	{
		if (index == size() - 1)
		{
			return Symbols.forKey('e');
		}

		return Symbols.forKey('t');
	}

	/**
	 * Both step indexes are mapped to point indexes, and the range includes both ends. Example:
	 * point indexes 4 and 7 give 4 lists. A negative index on either side returns every point
	 * list, and a missing trip returns null.
	 */
	public final ItemList[] getStepRange(int from, int to)
	{
		Codec step = getCurrentStep();
		if (step != null)
		{
			if (from >= 0 && to >= 0)
			{
				int first = step.pointIndex(from);
				int last = step.pointIndex(to);
				ItemList[] range = new ItemList[last - first + 1];

				for (int index = first; index <= last; index++)
				{
					range[index - first] = step.points[index];
				}

				return range;
			}
			else
			{
				return step.points;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Parses a bare body without stored places. It then logs event 22 with the milliseconds since
	 * construction, tagged "T" when status is 1 and "r" otherwise.
	 */
	public final boolean read(DataInput input)
	{
		boolean parsed = parseBody(ProtoReader.read(
			ProtoTypes.shapeDescriptor, input), null);
		long elapsed = System.currentTimeMillis() - createdMillis;

		if (!isStatusOne())
		{
			EventLog.appendEvent((short) 22, "r", elapsed + "");
		}
		else
		{
			EventLog.appendEvent((short) 22, "T", elapsed + "");
		}

		return parsed;
	}

	public final ProtoMessage getWarningAt(int index)
	{
		return warnings[index];
	}

	public final int getVersion()
	{
		return 28;
	}

	/**
	 * routeCount -1 marks a fresh request for isHistoryEntry. createdMillis is taken again so the
	 * elapsed time counts from here.
	 */
	public Element(GeoPoint origin, GeoPoint destination, 
		ProtoMessage routeData, IconCache cache)
	{
		this(cache);
		this.origin = origin;
		this.destination = destination;
		this.routeData = routeData;
		this.steps = null;
		this.routeCount = -1;
		this.createdMillis = System.currentTimeMillis();
	}

	public Element(ViewHost host, IconCache cache)
	{
		this(host.getOrigin(), host.getDestination(),
			host.getRouteMessage(), cache);
	}

	public final boolean isReadOnly()
	{
		return true;
	}

	/**
	 * The initial -1, 0, 2 and any other value not listed are not terminal.
	 */
	public final boolean isTerminal()
	{
		switch (kind)
		{
			case 4:
			case 1:
			case 3:
			case 5:
			case 6:
				return true;
		}

		return false;
	}

	public final ItemList[] getWaypoints()
	{
		return getStepRange(-1, -1);
	}

	public final TaskQueue getRecord()
	{
		return new TaskQueue(this.origin, this.destination, this.routeData);
	}

	/**
	 * Example: serial 7 with selectedStep 2 gives 9.
	 */
	public final int getSerialId()
	{
		return (serial + selectedStep);
	}

	public static void addPlace(ProtoMessage message, GeoPoint place)
	{
		message.addMessage(2, Codec.encodePlace(place));
	}

	public static String mapPointLabel()
	{
		return valueKey;
	}

	public static String myLocationLabel()
	{
		return nameKey;
	}

	public final int getStepCount()
	{
		return size();
	}

	/** Transit trips group intermediate stops under their step. */
	public final boolean isExpandable()
	{
		return (mode == 1);
	}

	public static boolean isTimeSupported()
	{
		return Features.hasTransit();
	}

	public final ProtoMessage getRouteMessage()
	{
		return routeData;
	}

	/**
	 * A reply merged into trips already shown (kind 6, earlier or later with none left): the
	 * directions panel showing them needs no new start (NavigationController.showPlace).
	 */
	public final boolean isLoaded()
	{
		return loaded && kind == 6;
	}

	public boolean hasName()
	{
		return !StringUtil.isEmpty(getLabel());
	}

	public final String getText()
	{
		return getLabel();
	}

	public final void setText(String text)
	{
		setLabel(text);
	}

	/** Takes the favourite slot id and title of another entry. */
	public final void setLabels(int id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public final boolean canPlay()
	{
		return (loaded && isNavigable());
	}

	public final void play()
	{
		active = true;
	}

	public final void pause()
	{
		active = false;
	}

	/** A loaded route is copied before it is shown again, so a new time gives a new request. */
	public final boolean hasPlace()
	{
		return loaded;
	}

	/** A route is selected and has steps (transit starts with none selected). */
	public final boolean isNavigable()
	{
		return (!isTerminal() && steps != null && selectedStep >= 0
			&& selectedStep < steps.length && size() > 0);
	}

	/** Recalculating from here only makes sense when the route starts at my location. */
	public final boolean canRecalculate()
	{
		return (origin != null && origin.isCurrentLocation());
	}

	/** Earlier and later trips can be asked for when the reply carried its time. */
	public final boolean hasAlternatives()
	{
		return (timeData != null || stepCount > 1);
	}

	/** A route read back from a stream (history or favourite) rather than asked for now. */
	public final boolean isHistoryEntry()
	{
		return (routeCount != -1);
	}

	public final boolean hasTotalDistance()
	{
		return (isNavigable() && getCurrentStep().done);
	}

	public final int getTotalDistance()
	{
		return getCurrentStep().count;
	}

	/** Traffic delay in seconds of the selected route. */
	public final boolean hasDelay()
	{
		return (isNavigable() && getCurrentStep().scroll > 0);
	}

	public final int getDelay()
	{
		return getCurrentStep().scroll;
	}

	/** The steps of the trip shown (getEntry), not its rows. */
	public final int getEntryCount()
	{
		return (isNavigable() ? getEndOffset() : 0);
	}

	public final Codec getEntry(int index)
	{
		return getCoordinate(index);
	}

	/**
	 * Puts the picked start and end in place of the ambiguous ones; an end that was picked loses its
	 * alternates.
	 */
	public final void commit()
	{
		if (current != null)
		{
			origin = current;
			// Clearing the candidates makes writeTo store point kind 0 for this end, and lets
			// hasLegs turn false once both ends are picked.
			primaryItems = null;
			current = null;
		}

		if (selected != null)
		{
			destination = selected;
			alternateItems = null;
			selected = null;
		}
	}

	public final void close()
	{
		finished = true;
	}

	/**
	 * A reply with no more trips (kind 6) hands its direction to the held-back element, which is
	 * shown again instead.
	 */
	public final void merge(RequestTask held)
	{
		// The held task must be an Element, or the cast throws.
		Element element = (Element) held;
		element.alternativeDirection = alternativeDirection;
		element.kind = kind;
	}

	/** Sends the request again with the options now chosen. */
	public final void onOptionsChanged()
	{
		// Status 0 makes the reply rebuild every trip rather than update the first one in place.
		status = 0;
		NetworkSender.getInstance().send(this);
	}

	/** Moves to the step position stored with the route. */
	public final void restoreState()
	{
		// routeCount holds the stored stepIndex; it is applied only when it falls inside the
		// current trip.
		if (isNavigable() && routeCount >= 0 && routeCount < size())
		{
			seek(routeCount);
		}
	}

	public final byte getState()
	{
		return state;
	}

	public final void setState(byte value)
	{
		state = value;
	}

	public final int getSelectedIndex()
	{
		return stepIndex;
	}

	public final void setSelectedIndex(int index)
	{
		seek(index);
	}

	/** The widget of the selected step, null when no step is selected. */
	public final Cell getSelectedCell()
	{
		return ((isNavigable() && stepIndex >= 0 && stepIndex < size())
			? getCurrentStep().getWidget(stepIndex) : null);
	}

	/** A route holds steps, not search results. */
	public final ProtoReader getItem(int index)
	{
		return null;
	}

	public final GeoPoint[] bounds()
	{
		return new GeoPoint[]{ origin, destination };
	}

	public final ProtoMessage writer()
	{
		return routeData;
	}

	public final LocationEntity getFirst()
	{
		return first;
	}

	public final LocationEntity getLast()
	{
		return last;
	}

	public final void setFirst(LocationEntity entity)
	{
		first = entity;
	}

	public final void setLast(LocationEntity entity)
	{
		last = entity;
	}

	/** Point index of a step in the route line; the map animates between two of them. */
	public final int getStyleIndex(int step)
	{
		return stepValueAt(step);
	}

	public final int levelFor(int step)
	{
		return getStyleIndex(step);
	}

	public final String getContent()
	{
		return getDescription();
	}

	/**
	 * The bounds of the selected route, shown whole from zoom 0 up to the level that fits it in
	 * the view; null before the route has points.
	 */
	public final Area getArea(NetworkSender view)
	{
		// Takes the extremes over all non-null points. Example: (10, 20) and (30, 5) give north
		// 30, south 10, west 5, east 20. The top level comes from zoomFor, or 0 when it returns
		// null.
		ItemList[] points = isNavigable() ? getWaypoints() : null;
		if (points == null || points.length == 0)
		{
			return null;
		}

		int north = Integer.MIN_VALUE;
		int south = Integer.MAX_VALUE;
		int west = Integer.MAX_VALUE;
		int east = Integer.MIN_VALUE;

		for (int index = 0; index < points.length; index++)
		{
			ItemList point = points[index];

			if (point != null)
			{
				north = Math.max(north, point.latitude);
				south = Math.min(south, point.latitude);
				west = Math.min(west, point.longitude);
				east = Math.max(east, point.longitude);
			}
		}

		ZoomLevel fit = zoomFor(view);
		return new Area(new ItemList(north, west), new ItemList(south, east), 0,
			(fit != null) ? fit.level : 0);
	}
}
