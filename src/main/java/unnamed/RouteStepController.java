package unnamed;

public final class RouteStepController extends Base64
{
	private static final String HOTKEY_LABEL = AppContext.getText(334);
	private static final String NOTE_FORMAT = AppContext.getText(59);
	private static final String TITLE_FORMAT = AppContext.getText(459);
	private static final String STOP_FORMAT = AppContext.getText(454);
	private static final String WARNING_FORMAT = AppContext.getText(407);
	private static final String DELAY_FORMAT = AppContext.getText(79);
	private static final String DISTANCE_FORMAT = AppContext.getText(66);
	private static final String ARRIVAL_TIME_FORMAT = AppContext.getText(53);
	private static final String TRANSIT_TIME_FORMAT = AppContext.getText(406);
	private static final String TRANSIT_FORMAT = AppContext.getText(410);
	private static final String TRANSIT_WITH_TIME_FORMAT = AppContext.getText(411);
	private static final String TRANSIT_NO_TIME_FORMAT = AppContext.getText(409);
	private static final String TRANSIT_DETAIL_FORMAT = AppContext.getText(408);
	private static final String DEPARTURE_TIME_FORMAT = AppContext.getText(8);
	private static final String SUMMARY_FORMAT = AppContext.getText(67);
	private static final String LAYOUT_TITLE = AppContext.getText(227);
	private static final String ALL_TAG = AppContext.getText(380);
	private static final String SELECT_TAG = AppContext.getText(195);
	private static final String ETA_FORMAT = AppContext.getText(453);
	private static final String PENDING_FORMAT = AppContext.getSystemText(1);
	private static final String NO_TRANSIT_TEXT = AppContext.getText(333);
	private static final String STEP_PREFIX = AppContext.getText(337);
	private static final String LAST_STEP_PREFIX = AppContext.getText(338);
	private static final String ROUTE_ACTION = AppContext.getText(179);
	private static final String NOTICE_FORMAT = AppContext.getText(48);
	private static final String LAST_STEP_PREFIX_ALT = AppContext.getText(458);
	private static final String STEP_SUFFIX = AppContext.getText(335);
	private static final String STEP_INDEX_FORMAT = AppContext.getText(57);
	private static final String BOLD_LABEL = AppContext.getText(502);
	private static final String STEP_SEPARATOR = AppContext.getText(14);
	private static final String FIRST_STEP_TEXT = AppContext.getText(336);
	private static final String FIRST_STEP_TEXT_ALT = AppContext.getText(456);
	private static final String DEFAULT_END_TEXT = AppContext.getText(77);
	private static final String DEFAULT_START_TEXT = AppContext.getText(500);
	private static final String WAYPOINT_TITLE = AppContext.getText(463);
	private static final String START_HEADING_FORMAT = AppContext.getText(401);
	private static final String END_HEADING_FORMAT = AppContext.getText(91);
	private static final String STEP_DISTANCE_FORMAT = AppContext.getText(217);
	private static final String RECALC_ACTION = AppContext.getText(6);
	private static final String ICON_TITLE;
	private static final String ICON_PREFIX_TEXT = AppContext.getText(361);
	private static final String AGENCIES_ACTION = AppContext.getText(5);
	private int maxLabelWidth = 0;
	private int timeLeft;
	private boolean stepChanged = false;
	public WrappedLabel hotkeyPanel;
	public Row titleLabel;

	static
	{
		ICON_TITLE = new StringBuffer().append(ItemSet.glyph('\ued3f')).append(" ").append(ICON_PREFIX_TEXT).toString();
	}

	public final boolean handleSoftKey()
	{

		if (!AppContext.isStreetViewMode())
		{
			dispatchKey(new KeyStroke(35, 35, 13, false));
			return true;
		}
		dispatchKey(new KeyStroke(56, 56, 13, false));
		return true;
	}

	public RouteStepController(AppShell shell, ScreenArea mainArea, ScreenArea secondArea, Polygon routeShape)
	{
		super(shell, mainArea, secondArea, routeShape);
	}

	public final void onStart()
	{
	}

	public final void onStop()
	{
	}

	public final void onDrawOverlay(Canvas2 canvas)
	{
	}

	public final int getStepHeight(Cell cell)
	{
		return getStepAreaWidth(cell) / 3;
	}

	public final int getStepOffset(Cell cell)
	{
		return -getStepAreaHeight(cell) / 2;
	}

	private ItemList getStepAt(int index)
	{
		return model.getBufferAt(index).getBounds();
	}

	public final FramedBox createLayout()
	{
		String previousLabel = titleBar.getText();
		titleBar.setText(LAYOUT_TITLE);
		model.getSelectedCell();
		FramedBox box = searchFactory.wrap(buildStepRow(model.capacity(), searchFactory.getWidth(), true));
		titleBar.setText(previousLabel);
		return box;
	}

	public final TokenStream getCurrentRoute()
	{
		return model;
	}

	private TextElement asTextElement()
	{
		return (TextElement) model;
	}

	private Directions asDirections()
	{
		return (Directions) model;
	}

	private Element asElement()
	{
		return (Element) model;
	}

	private boolean isDirections()
	{
		return model instanceof Directions;
	}

	private boolean isTextElement()
	{
		return model instanceof TextElement;
	}

	private boolean isRouteAvailable()
	{
		return ((GameWidget) model.getSelectedCell()).isAvailable();
	}

	private int getMaxLabelWidth()
	{
		int maxWidth = 0;
		for (int i = 0; i < model.size(); ++i)
		{
			String label = ((Element) model).getStepLabel(i, searchFactory.iconCache);
			int labelWidth = font.stringWidth(label);
			if (labelWidth > maxWidth)
			{
				maxWidth = labelWidth;
			}
		}
		return maxWidth;
	}

	private int stepKind()
	{
		if (((Element) model).isNavigable())
		{
			return !isRouteAvailable() ? 1 : 0;
		}
		return 2;
	}

	private boolean hasRouteHeader()
	{
		// The trip's steps carry service alerts (field 17), as the trip list marks them.
		return ((Element) model).getCurrentStep().isHighlighted();
	}

	public final int getStepAreaHeight(Cell cell)
	{
		return searchFactory.spanToHeight(cell.getSpan());
	}

	public final int getStepAreaWidth(Cell cell)
	{
		return searchFactory.spanToWidth(cell.getSpan());
	}

	private static void appendSeparator(StringBuffer stringBuffer)
	{
		stringBuffer.append("\n").append(STEP_SEPARATOR);
	}

	public static void logEvent(String eventLabel)
	{
		EventLog.appendEvent((short) 4, "da", eventLabel);
	}

	/** Logs a call or link opened from the operator details of a route. */
	public static void track(String eventLabel)
	{
		logEvent(eventLabel);
	}

	public static void logAction(String actionLabel)
	{
		EventLog.appendEvent((short) 4, "al", actionLabel);
	}

	private static void logPair(String key, String value)
	{
		EventLog.appendEvent((short) 4, "v", EventLog.joinPipe(new String[]
				{
					"v=" + key, "s=" + value
				}));
	}

	private static String formatDepartureTime(Codec codec)
	{
		String departureTime = TimeUtils.formatTimestamp(codec.getDeparture());
		if (StringUtil.isEmpty(departureTime) && codec.hasDepartureOffset())
		{
			return StringUtil.format(DEPARTURE_TIME_FORMAT, TimeUtils.formatTime(codec.getDepartureOffset()));
		}
		return departureTime;
	}

	private static String formatArrivalTime(Codec codec)
	{
		String arrivalTime = TimeUtils.formatTimestamp(codec.getArrival());
		if (StringUtil.isEmpty(arrivalTime) && codec.hasArrivalOffset())
		{
			return StringUtil.format(ARRIVAL_TIME_FORMAT, TimeUtils.formatTime(codec.getArrivalOffset()));
		}
		return arrivalTime;
	}

	public final Badge getFooter()
	{
		if (AppContext.isStreetViewMode() && !AppContext.isWideLayout())
		{
			return !isTextElementMode() ? FontCatalog.mapCommand : FontCatalog.listCommand;
		}
		return super.getFooter();
	}

	public final Badge getDefaultFooter()
	{
		return (model.getState() == 3) ? FontCatalog.backCommand : null;
	}

	public final String getHotkeyLabel()
	{
		String action = getSelectedLabel();
		RequestTask dispatcher = (RequestTask) model;
		if (dispatcher != null && dispatcher.getHotkeyText().equals(action))
		{
			return new StringBuffer().append("hotkey:").append(dispatcher.getName()).toString();
		}
		return null;
	}

	public final String getContentDescription()
	{
		if (!AppContext.isStreetViewMode())
		{
			StringBuffer desc = new StringBuffer();
			if (model.getState() != 0)
			{
				if (model.getState() == 3)
				{
					return null;
				}
				appendStepKind(desc, model.capacity());
			} else
			{
				desc.append(NO_TRANSIT_TEXT);
			}
			appendSeparator(desc);
			return desc.toString();
		}
		return null;
	}

	public final void onDraw(Canvas2 canvas)
	{
		Cell cell = model.getSelectedCell();
		if (cell != null && model.getState() == 1 && cell.getSpan() != 0)
		{
			paintFrame(canvas, cell);
		}
	}

	public final void onSelectCurrent()
	{
		if (model == null)
		{
			return;
		}
		int selectedIndex = getIndexForFlag(zoom.getPosition());
		if (selectedIndex >= 0)
		{
			selectStep(selectedIndex, false, false);
		} else
		{
			model.writeByte((byte) 0);
		}
	}

	public final void detach()
	{
		if (model instanceof TextElement)
		{
			((Element) model).selectRoute(-1);
		}
		navigator.release((ViewHost) model);
		navigator.setController((Base64) null);
		model = null;
	}

	public final void onAction()
	{
		String action = getSelectedLabel();
		if (!HOTKEY_LABEL.equals(action))
		{
			if (!ALL_TAG.equals(action))
			{
				if (!SELECT_TAG.equals(action))
				{
					if (!RECALC_ACTION.equals(action))
					{
						if (!ICON_TITLE.equals(action))
						{
							if (AGENCIES_ACTION.equals(action))
							{
								navigator.navigation.addPending((Element) model);
								return;
							}
							if (ROUTE_ACTION.equals(action))
							{
								logEvent("r");
								Element oldElement = (Element) model;
								// new request with start and end swapped
								TaskQueue req = new TaskQueue(oldElement.destination, oldElement.origin, oldElement.routeData);
								Element newModel;
								if (oldElement instanceof TextElement)
								{
									newModel = new TextElement(req, searchFactory.iconCache);
									((TextElement) newModel).time = ((TextElement) oldElement).time;
									((TextElement) newModel).timeMode = ((TextElement) oldElement).timeMode;
								} else if (oldElement instanceof RecordWriter)
								{
									newModel = new RecordWriter(req);
								} else
								{
									newModel = new Directions(req);
								}
								navigator.setController((Base64) null);
								model = null;
								navigator.open(newModel, true);
								return;
							}
							// The favourite row ("Save as favorite") opens its hotkey: link.
							String link = getHotkeyLabel();
							if (link != null)
							{
								navigator.openUrl(link);
								return;
							}
							selectCurrentStep(false);
							super.onAction();
							return;
						}
						logAction("va");
						navigator.openAlternative((Element) model);
						return;
					}
					logEvent("av");
					navigator.recalculate((Element) model);
					return;
				}
				int index = computeStepIndex();
				asTextElement().expandStep(index);
				stepChanged = true;
				int row = getIndexForFlagCount();

				hideHint();
				buildRows();
				scrollPane.focus(ItemSet.rowAt(scrollPane, row));
				return;
			}
			int index = computeStepIndex();
			asTextElement().collapseStep(index);
			int row = getIndexForFlagCount();
			stepChanged = true;

			hideHint();
			buildRows();
			scrollPane.focus(ItemSet.rowAt(scrollPane, row));
			return;

		}
		logPair("m", "#");
		onSelectAll();
		hideHint();
	}

	public final boolean hasChanged()
	{
		if (model != null && hotkeyPanel != null)
		{
			RequestTask dispatcher = (RequestTask) model;
			if (!dispatcher.getHotkeyText().equals(hotkeyPanel.getText()) || !getTitle().equals(titleLabel.text))
			{
				hotkeyPanel.setText(dispatcher.getHotkeyText());
				titleLabel.setText(getTitle());
			}
		}
		if (!stepChanged)
		{
			if (!(model instanceof Directions) || asDirections().getTimeLeft() == timeLeft)
			{
				return false;
			}
		} else
		{
			stepChanged = false;
		}
		return true;
	}

	// adds an indicator line below the given row
	private Component wrapRow(Component component, int width, int kind)
	{
		GridLayout paneBuilder = GridLayout.create(0);
		paneBuilder.add(component);
		Row indicatorRow;

		if (kind == 0)
		{
			indicatorRow = new Row(0, 0, width, font, AppContext.isStreetViewMode() ? AppContext.getText(465) : AppContext.getText(109));
		} else
		{
			indicatorRow = new Row(0, 0, width, StyleFactory.getIconFont(false), AppContext.getText(428));
		}

		paneBuilder.add(indicatorRow);
		paneBuilder.setSize(width, Integer.MAX_VALUE);
		return paneBuilder;
	}

	private boolean selectCurrentStep(boolean selectableOnly)
	{
		int stepIndex = computeStepIndex();
		if (model == null)
		{
			return false;
		}
		if (stepIndex < 0 || stepIndex >= model.size())
		{
			return false;
		}
		if (selectableOnly && !((GameWidget) model.getBufferAt(stepIndex)).item.isSelectable())
		{
			return false;
		}
		logPair("m", String.valueOf(stepIndex));
		selectStep(stepIndex, true, false);
		onSelectAll();
		return true;
	}

	private void selectStep(int stepIndex, boolean moveMap, boolean animate)
	{
		ViewHost host = (ViewHost) model;
		if (stepIndex >= 0 && stepIndex < model.size() && moveMap)
		{
			if (animate)
			{
				int styleIndexEnd;
				int styleIndexStart = 0;
				styleIndexEnd = 0;
				int selectedIndex;

				if ((selectedIndex = model.capacity()) != -1)
				{
					styleIndexEnd = host.getStyleIndex(selectedIndex);
					styleIndexStart = host.getStyleIndex(stepIndex);
				}

				if (styleIndexEnd != styleIndexStart)
				{
					navigator.animateBetween(host.getContent(), styleIndexEnd, styleIndexStart, Math.abs(selectedIndex - stepIndex));
				} else
				{
					navigator.showBounds(getStepAt(stepIndex));
				}
			} else
			{
				navigator.showBounds(getStepAt(stepIndex));
			}
			EventLog.appendEvent((short) 18, "dd", String.valueOf(stepIndex));
		}
		model.seek(stepIndex);
		hideHint();
	}

	private void appendStepKind(StringBuffer desc, int index)
	{
		boolean isLast = index == model.size() - 1;

		if (index > 0)
		{
			String s;
			if (isLast)
			{
				s = isDirections() ? LAST_STEP_PREFIX : LAST_STEP_PREFIX_ALT;
			} else
			{
				s = STEP_PREFIX;
			}
			desc.append(s);
		}

		if (!isLast)
		{
			if (desc.length() > 0)
			{
				desc.append("   ");
				desc.append(STEP_SUFFIX);
			} else
			{
				desc.append(isDirections() ? FIRST_STEP_TEXT : FIRST_STEP_TEXT_ALT);
			}
		}
	}

	private String getStepDistanceText(GameWidget styled)
	{
		Codec codec = styled.item;
		if (codec != null)
		{
			StringBuffer text = new StringBuffer();
			if (styled.isStop())
			{
				text.append(codec.getStopName());
			} else if (codec.getDistance() > 0)
			{
				int unitCode = asElement().travelMode;
				text.append(StringUtil.format(STEP_DISTANCE_FORMAT, codec.getText(), DistanceFormatter.formatDistance(codec.getDistance(), unitCode)));
			} else
			{
				text.append(codec.getText());
			}
			return text.toString();
		}
		return "";
	}

	private String getStepDescription(GameWidget styled, boolean includeModelTypeInfo)
	{
		Codec codec = styled.item;
		if (codec != null)
		{
			String text;
			if (styled.expanded)
			{
				text = StringUtil.format(BOLD_LABEL, codec.getStopName());
				if (styled.totalDuration > 0)
				{
					String duration = TimeUtils.formatDuration(styled.totalDuration);
					return new StringBuffer().append(text).append('\n').append(duration).toString();
				}
				if (styled.totalDistance > 0)
				{
					String distance = DistanceFormatter.formatDistance(styled.totalDistance, asTextElement().travelMode);
					return new StringBuffer().append(text).append('\n').append(distance).toString();
				}
				return text;
			}
			if (AppContext.getLanguage().startsWith("ja") && (styled.isBoarding() || styled.isAlighting()))
			{
				text = getTransitStepDescription(styled);
			} else
			{
				text = getStringForModel(styled, includeModelTypeInfo);
			}
			if (styled.isNumbered() && !includeModelTypeInfo)
			{
				return StringUtil.format(STEP_INDEX_FORMAT, new StringBuffer().append("").append(styled.subIndex).toString(), text);
			}
			return text;
		}
		return "";
	}

	private String getTransitStepDescription(GameWidget styledText)
	{
		Codec codec = styledText.item;
		StringBuffer buffer = new StringBuffer();
		if (styledText.isBoarding())
		{
			buffer.append(codec.getText());
			if (!StringUtil.isEmpty(codec.getNote()))
			{
				buffer.append('\n');
				buffer.append(StringUtil.format(NOTE_FORMAT, codec.getNote()));
			}
			buffer.append('\n');
			String time = formatDepartureTime(codec);
			if (!StringUtil.isEmpty(time))
			{
				buffer.append(StringUtil.format(TRANSIT_WITH_TIME_FORMAT, time, codec.getStopName()));
			} else
			{
				buffer.append(StringUtil.format(TRANSIT_NO_TIME_FORMAT, codec.getStopName()));
			}
		} else if (styledText.isAlighting())
		{
			String time = formatArrivalTime(codec);
			if (StringUtil.isEmpty(time))
			{
				buffer.append(StringUtil.format(TRANSIT_TIME_FORMAT, codec.getLineName()));
				if (codec.getDistance() > 0)
				{
					String distance = DistanceFormatter.formatDistance(codec.getDistance(), asTextElement().travelMode);
					buffer.append('\n');
					buffer.append(StringUtil.format(DISTANCE_FORMAT, distance));
				}
			} else
			{
				buffer.append(StringUtil.format(TRANSIT_DETAIL_FORMAT, time, codec.getLineName()));
			}

		}
		return buffer.toString();
	}

	private String getStringForModel(GameWidget cellText, boolean includeModelTypeInfo)
	{
		String durationInfo;
		boolean showTime = !includeModelTypeInfo;
		Codec codec = cellText.item;
		StringBuffer description = new StringBuffer();

		if (cellText.isBoarding() || cellText.isWalk() || cellText.isGroup())
		{
			if ((!StringUtil.isEmpty(codec.getStopName())) && cellText.isBoarding())
			{
				description.append(StringUtil.format(STOP_FORMAT, codec.getText(), codec.getStopName()));
			} else
			{
				description.append(codec.getText());
			}
			if (!StringUtil.isEmpty(codec.getNote()))
			{
				description.append('\n');
				description.append(StringUtil.format(NOTE_FORMAT, codec.getNote()));
			}
		}

		switch (cellText.kind)
		{
			case 1:
				durationInfo = formatDepartureTime(codec);
				if (StringUtil.isEmpty(durationInfo))
					break;
				description.append('\n');
				description.append(StringUtil.format(TRANSIT_FORMAT, durationInfo));
				break;
			case 2:
				durationInfo = formatArrivalTime(codec);
				if (StringUtil.isEmpty(durationInfo))
				{
					if (codec.getDistance() > 0 && showTime)
					{
						String distanceStr = DistanceFormatter.formatDistance(codec.getDistance(), asTextElement().travelMode);
						description.append(StringUtil.format(DISTANCE_FORMAT, distanceStr));
					}
				} else
				{
					description.append(StringUtil.format(WARNING_FORMAT, durationInfo));
				}
				if (description.length() > 0)
				{
					description.append('\n');
				}
				description.append(codec.getLineName());
				break;
			case 3:
				description.append(codec.getStopName());
				break;
			case 4:
				if (cellText.isNumbered() && codec.getDistance() > 0 && showTime)
				{
					description.append(" - ");
					description.append(DistanceFormatter.formatDistance(codec.getDistance(), asTextElement().travelMode));
				}
				break;
			default:
				if (showTime)
				{
					if (!codec.hasDepartureOffset())
					{
						if (codec.getDistance() > 0)
						{
							description.append('\n');
							description.append(DistanceFormatter.formatDistance(codec.getDistance(), asTextElement().travelMode));
						}
					} else
					{
						description.append('\n');
						description.append(TimeUtils.formatTime(codec.getDepartureOffset()));
					}
				}
				break;
		}

		return description.toString();
	}

	private String getTitle()
	{
		if (model instanceof TextElement)
		{
			TextElement textElement = asTextElement();
			String text = TITLE_FORMAT;
			String suffix;
			if (textElement.hasName())
			{
				suffix = new StringBuffer().append(textElement.getLabel()).append(" ").toString();
			} else
			{
				suffix = WAYPOINT_TITLE;
			}
			text = StringUtil.format(text, suffix, String.valueOf(asTextElement().selectedStep + 1));
			return text.trim();
		}
		if (!(model instanceof RecordWriter))
		{
			Directions dir = asDirections();
			return dir.hasName() ? dir.getLabel() : DEFAULT_END_TEXT;
		}
		else
		{
			RecordWriter dir = (RecordWriter) model;
			return dir.hasName() ? dir.getLabel() : DEFAULT_START_TEXT;
		}
	}

	private Component buildStepRow(int index, int width, boolean fitToScreen)
	{
		if (model instanceof TextElement)
		{
			TextElement textElement = asTextElement();
			GameWidget styledText = (GameWidget) textElement.getBufferAt(index);
			String text = asTextElement().textOf(index, searchFactory.iconCache, fitToScreen);
			int columnWidth = maxLabelWidth + 1;
			boolean hasHighlight = false;
			int remainingWidth = width - 16 - columnWidth;
			StackLayout mainLayout = new StackLayout(true, 4);
			StackLayout bodyLayout = new StackLayout(false, 4);

			Row labelRow = new Row(0, 2, columnWidth, font, text);
			labelRow.alignment = 2;
			mainLayout.add(labelRow);

			if (styledText.isBoarding() && styledText.item.record.has(17))
			{

				hasHighlight = true;

				String iconPrefix = new StringBuffer().append(ItemSet.glyph('\ued3f')).append(" ").toString();
				ProtoMessage warning = textElement.getWarningAt(styledText.item.record.getInt(17, 0));
				String warningText;
				if (!warning.has(1))
				{
					warningText = new StringBuffer().append(iconPrefix).append(warning.getString(2)).toString();
				} else
				{
					warningText = new StringBuffer().append(iconPrefix).append(warning.getString(1)).toString();
				}
				TextPainter headerRowStyle = AppContext.fitFont(StyleFactory.getFont(false), warningText, 1, 1);
				Row headerRow = new Row(0, 1, remainingWidth, headerRowStyle, warningText, true);
				headerRow.color = -5636096;
				bodyLayout.add(headerRow);

			}

			int kind = 2;
			String description = getStepDescription(styledText, false);
			Row descriptionRow = new Row(0, 1, remainingWidth, font, description);
			if (fitToScreen)
			{
				int lines = searchFactory.getHeight() / font.getLineHeight();
				kind = stepKind();
				if (kind != 2)
				{
					lines--;
				}
				if (hasHighlight)
				{
					lines--;
				}
				descriptionRow.setMaxLines(lines);
			}
			descriptionRow.setHeight(descriptionRow.getPreferredHeight());
			if (styledText.isAlighting())
			{
				descriptionRow.color = -7566196;
			} else
			{
				descriptionRow.color = -14006936;
			}
			bodyLayout.add(descriptionRow);

			mainLayout.add(bodyLayout);

			if (kind != 2)
			{
				return wrapRow(mainLayout, width, kind);
			} else
			{
				return mainLayout;
			}

		} else
		{
			GameWidget styledText = (GameWidget) model.getBufferAt(index);
			String text = asElement().getStepLabel(index, searchFactory.iconCache);
			int indicatorWidth = 12;
			int lineWidth = width - indicatorWidth;

			Row lineRow = new Row(0, 0, lineWidth, font, new StringBuffer().append(text).append(" ").append(getStepDistanceText(styledText)).toString());
			int kind = 2;
			if (fitToScreen)
			{
				int lines = searchFactory.getHeight() / font.getLineHeight();
				kind = stepKind();
				if (kind != 2)
				{
					lines--;
				}
				lineRow.setMaxLines(lines);
			}
			lineRow.setHeight(lineRow.getPreferredHeight());
			lineRow.color = -14006936;
			if (kind != 2)
			{
				return wrapRow(lineRow, lineWidth, kind);
			} else
			{
				return lineRow;
			}
		}
	}

	private boolean buildDirectionStepString()
	{
		if (isRouteAvailable())
		{
			Codec.prepareRendering();
			StringBuffer info = new StringBuffer();
			info.append("streetview_directionstep:");
			info.append(new StringBuffer().append("").append(model.capacity()).toString());
			ItemList[] pathPoints = ((Element) model).getWaypoints();
			int modelStepCount = model.size();
			for (int i = 0; i < modelStepCount; i++)
			{
				info.append('\u0003');
				GameWidget styledText = (GameWidget) model.getBufferAt(i);
				ItemList nextPoint = (styledText.pointIndex + 1 < pathPoints.length) ? pathPoints[styledText.pointIndex + 1] : null;
				ItemList prevPoint = (styledText.pointIndex - 1 >= 0) ? pathPoints[styledText.pointIndex - 1] : null;
				StringBuffer footer = new StringBuffer();
				if (!AppContext.isStreetViewMode())
				{
					appendStepKind(footer, i);
					appendSeparator(footer);
				}
				new Canvas2(styledText.stepPoint, styledText.stepLabel, getStepDescription(styledText, true), footer.toString(), prevPoint, nextPoint).appendTo(info);
			}
			navigator.streetViewData = info.toString();
			return true;
		} else
		{
			return false;
		}
	}

	public final void setRoute(TokenStream model)
	{
		clearPanel();
		this.model = model;
		if (model != null)
		{
			navigator.setController(this);
			hideHint();
			onLayout();
			maxLabelWidth = getMaxLabelWidth();
			NodeContainer[] steps = null;
			if (isTextElement())
			{
				TextElement textElement = (TextElement) this.model;
				if (textElement != null)
				{
					// Steps, not rows: an expanded trip has more rows than steps.
					int segmentCount = textElement.getEndOffset();
					steps = new NodeContainer[segmentCount - 1];
					for (int i = 0; i < segmentCount - 1; i++)
					{
						steps[i] = new StepShape(textElement, StepShape.styleOf(textElement.getCoordinate(i)), i, i + 1);
						((StepShape) steps[i]).label = StepShape.labelOf(textElement.getCoordinate(i));
					}
				}
			} else if (!(this.model instanceof RecordWriter))
			{
				Directions dir = (Directions) this.model;
				steps = new NodeContainer[1];
				steps[0] = new StepShape(dir);
			} else
			{
				RecordWriter dir = (RecordWriter) this.model;
				StepShape shape = new StepShape(dir);
				shape.mode = 1;
				shape.color = -1475408113;
				steps = new NodeContainer[1];
				steps[0] = shape;
			}
			overlay.setShapes(steps);
			if (((Element) model).pendingStepIndex == -1)
			{
				resetScroll();
			}
		}
	}

	/** The step list (state 3) is the steps layout. */
	public final void buildRows()
	{
		buildLayout();
		frame = scrollHolder;
	}

	/**
	 * Build steps layout
	 */
	public final void buildLayout()
	{
		maxLabelWidth = getMaxLabelWidth();
		scrollHolder = searchFactory.createScrollHolder(false, true, AppContext.isWideLayout());
		scrollPane = (ScrollPane) scrollHolder.getScrollPane();
		Element model = (Element) this.model;

		titleLabel = createStyledLabel(StyleFactory.getTitleFont(), getTitle(), scrollPane);
		addStepLabel(StringUtil.format(START_HEADING_FORMAT, DirectionsWizard.getLocationLabel(model.origin)), scrollPane);
		addStepLabel(StringUtil.format(END_HEADING_FORMAT, DirectionsWizard.getLocationLabel(model.destination)), scrollPane);
		ScrollPane mainColumn = scrollPane;
		if (!isTextElement())
		{
			Element directionsModel = asElement();

			String distance = (directionsModel.hasTotalDistance() ? DistanceFormatter.formatDistance(directionsModel.getTotalDistance(), directionsModel.travelMode) : null);
			String distanceText = (distance != null ? StringUtil.format(DISTANCE_FORMAT, distance) : null);
			String delayStr = (directionsModel.hasDelay() ? StringUtil.format(DELAY_FORMAT, TimeUtils.formatDuration(directionsModel.getDelay())) : null);

			if (distanceText != null)
			{
				addStepLabel((delayStr != null) ? StringUtil.format(SUMMARY_FORMAT, distanceText, delayStr) : distanceText, mainColumn);
			} else if (delayStr != null)
			{
				addStepLabel(delayStr, mainColumn);
			}

			if (directionsModel.hasDelay())
			{
				if (isDirections())
				{
					timeLeft = asDirections().getTimeLeft();
					if (timeLeft != -1)
					{
						if (timeLeft >= 60)
						{
							addStepLabel(StringUtil.format(ETA_FORMAT, TimeUtils.formatDuration(timeLeft + directionsModel.getDelay())), mainColumn);
						}
					} else
					{
						addStepLabel(StringUtil.format(ETA_FORMAT, StringUtil.format(PENDING_FORMAT, "...")), mainColumn);
					}
				}
			}
		} else
		{
			TextElement textElement = asTextElement();
			addStepLabel(textElement.summary, mainColumn);
			ProtoMessage disruption = textElement.getDisruption();
			if (disruption != null && TimeUtils.isNoticeActive(disruption))
			{
				createStyledLabel(accentFont, StringUtil.format(NOTICE_FORMAT, TimeUtils.formatNotice(disruption)), mainColumn);
			}
		}

		if (hasRouteHeader())
		{
			TextPainter iconTitleStyle = AppContext.fitFont(StyleFactory.getFont(true), ICON_TITLE, 1, 1);
			WrappedLabel topLabel = Base64.createIconLabel(scrollPane, ICON_TITLE, false, iconTitleStyle, searchFactory.alertIcon);
			topLabel.setColors(-5636096, -5636096);
			topLabel.setBorder(4);
		}
		if (hasHotkey())
		{
			WrappedLabel hotKey = createLabel(HOTKEY_LABEL, scrollPane);
			hotKey.setColors(-5636096, -5636096);
			hotKey.setBorder(4);
		}
		mainColumn = scrollPane;
		int indicatorBorder = maxLabelWidth + 8;
		for (int i = 0; i < this.model.size(); ++i)
		{
			GameWidget styledText = (GameWidget) this.model.getBufferAt(i);
			if (i != 0)
			{
				this.model.getBufferAt(i - 1);
			}

			if (styledText.subIndex == 1 && this.model instanceof TextElement)
			{
				// the expanded form (the group's summary) is added first, then the label; the collapsed
				// form (the first stop) follows the label while the stops are shown
				boolean selected = styledText.expanded;
				styledText.expand();
				appendRow(buildStepRow(i, getStepRowWidth(mainColumn), false), mainColumn);
				styledText.collapse();
				if (!selected)
				{
					createIndentedLabel(SELECT_TAG, mainColumn, indicatorBorder);
				} else
				{
					createIndentedLabel(ALL_TAG, mainColumn, indicatorBorder);
					appendRow(buildStepRow(i, getStepRowWidth(mainColumn), false), mainColumn);
					styledText.expand();
				}
			} else
			{
				appendRow(buildStepRow(i, getStepRowWidth(mainColumn), false), mainColumn);
			}
		}

		if (model.canRecalculate())
		{
			createLabel(RECALC_ACTION, scrollPane);
		}

		if (model.getTypeCount() > 0)
		{
			createLabel(AGENCIES_ACTION, scrollPane);
		}
		createLabel(ROUTE_ACTION, scrollPane);
		hotkeyPanel = createLabel(((RequestTask) this.model).getHotkeyText(), scrollPane);
		scrollPane.doLayout();
		scrollPane.repaint();
	}

	// maps the selected list row to a step index, skipping the rows above the steps and the extra rows of groups
	private int computeStepIndex()
	{
		int result = getIndexForFlagCount();
		result -= (hasRouteHeader() ? 1 : 0);
		result -= (hasHotkey() ? 1 : 0);
		if (result < 0)
		{
			return -1;
		}
		for (int i = 0; i < model.size(); i++)
		{
			GameWidget styledText = (GameWidget) asElement().getBufferAt(i);
			if (styledText.isGroup() && styledText.subIndex == 1 && result > 0)
			{
				--result;
				if (styledText.expanded)
				{
					--result;
				}
			}

			if (result <= 0)
			{
				return i;
			}
			--result;
		}
		return this.model.size();
	}

	public final boolean onKeyEvent(KeyStroke keyEvent)
	{
		switch (keyEvent.getKeyChar())
		{
			case '#':
				if (model.getState() != 3)
				{
					logPair("l", "#");
					startSearch();
					resetScroll();
					int currentRow = model.capacity();
					ScrollPane mainColumn = scrollPane;
					// list row of the current step: rows above the steps plus the extra rows of groups
					int rows = currentRow + (hasRouteHeader() ? 1 : 0) + (hasHotkey() ? 1 : 0);
					for (int i = 0; i <= currentRow; i++)
					{
						GameWidget styledText = (GameWidget) asElement().getBufferAt(i);
						if (styledText.isGroup() && styledText.subIndex == 1 && (i != currentRow || styledText.expanded))
						{
							rows++;
							if (styledText.expanded)
							{
								rows++;
							}
						}
					}
					mainColumn.scrollTo(ItemSet.rowAt(scrollPane, rows));
					return true;
				}
				logPair("m", "#");
				if (!selectCurrentStep(false))
				{
					onSelectAll();
					hideHint();
				}
				return true;
			case '8':
				if (model.getState() != 3 || selectCurrentStep(true))
				{
					return buildDirectionStepString();
				}
				break;
			default:
				if (!isTextElementMode() && getIndexForFlag(zoom.getPosition()) >= 0 && keyEvent.type == 7)
				{
					return true;
				}
				break;
		}
		if (model.getState() != 3)
		{
			int keyCode = keyEvent.keyCode;
			if (keyCode == firstTo || keyCode == secondTo)
			{
				int selectedIndex = model.capacity();
				if (hasChildStep())
				{
					if (keyCode == firstTo)
					{
						selectedIndex = Math.min(selectedIndex + 1, model.size() - 1);
					} else
					{
						selectedIndex = Math.max(selectedIndex - 1, 0);
					}
				}
				selectStep(selectedIndex, true, true);
				return true;
			}
		}
		return false;
	}

	public final void onRouteChanged(TokenStream model)
	{
		if (model == this.model && navigator.getActiveDialog() != null)
		{
			hideHint();
		} else
		{
			navigator.pendingRoute = null;
			Element dirModel = (Element) model;
			if (model.size() != 0)
			{
				boolean resetSelectedIndex = true;
				int selectedIndexCache = 0;
				if (this.model instanceof Directions)
				{
					resetSelectedIndex = ((Directions) this.model).isNewRoute();
				}
				setRoute(model);
				if (!resetSelectedIndex)
				{
					selectedIndexCache = getIndexForFlag(zoom.getPosition());
				}
				ViewHost host = (ViewHost) model;
				Area area = host.getArea(zoom);
				boolean fenced = zoom.getZoom().level < 14;

				if (area.contains(zoom.getZoom()) || fenced)
				{
					zoom.setArea(area);
				}
				int selectedIndex = ((Element) host).pendingStepIndex;
				if (selectedIndex != -1)
				{

					onSelectAll();
					selectStep(selectedIndex, resetSelectedIndex, false);
				} else if (selectedIndexCache >= 0)
				{
					selectStep(selectedIndexCache, resetSelectedIndex, true);
				}
				dirModel.pendingStepIndex = -1;
			}
		}
	}
}
