/** Touch handling and per-frame updates for the minigame modes. */
public final class RallyGame implements AreaTable {
	/**
	 * Holds -1 while nothing is selected. Mode 5 reuses it as the opponent's point count, mode 9
	 * as the picked piece and mode 10 as an index into a sequence.
	 */
	public static int selectedIndex = -1;
	/**
	 * Points earned in the current mode. In mode 5 it is the player's point count, refreshGroups
	 * sets it to 0 or 1, and mode 10 uses it to index pieces[3].showList.
	 */
	public static int score;

	/**
	 * Index of the piece that moves down each frame in mode 1 while falling is set. setMode sets
	 * it to -1, which stops update from moving anything.
	 */
	private static int pendingIndex;
	/**
	 * In mode 1 it blocks further taps while a piece falls. In mode 5 it means the ball got past a
	 * paddle and is travelling on to the wall, which also stops both paddles.
	 */
	protected static boolean falling;
	/**
	 * Chooses the branch in both handleTouch and update. Only setMode writes it.
	 */
	private static int mode;
	/**
	 * Counts mode 1 falling frames. Once it passes 10, update calls AreaScene.unloadOverview on
	 * every later falling frame.
	 */
	private static int fallCounter;
	public static int sourceCell;
	/**
	 * Phase marker whose meaning depends on the mode. -1 means idle. In mode 5 it is 0 during a
	 * rally, 1 after an opponent point, 2 after a player point and 5 when the match is over. In
	 * mode 9 it is the slot whose 1500 ms timer runs. In mode 10 it is -2 before a new sequence,
	 * -1 while the player answers, or otherwise the piece being shown.
	 */
	private static int activeSlot;
	/**
	 * System.currentTimeMillis() of the last timed event. It is compared against 1500 ms or 2000
	 * ms delays in modes 5, 9 and 10.
	 */
	private static long lastTime;
	/**
	 * Ball direction in degrees for mode 5. 0 means the ball is at rest and can be served. A serve
	 * sets it to -45 or 45.
	 */
	private static int angle;

	/**
	 * Court bounds for mode 5. They are copied from pieces[1] on the first rally frame after
	 * setMode(5).
	 */
	private static int boardLeft;
	private static int boardTop;
	private static int boardWidth;
	private static int boardHeight;
	/**
	 * Ball speed in pixels per frame for mode 5. It starts at 5, rises by 1 for each bouncing
	 * frame up to 80, and is 0 while play pauses after a point.
	 */
	private static int speed;
	/**
	 * Makes update capture the court bounds only once per setMode(5).
	 */
	private static boolean initialized;
	/**
	 * True during the 2000 ms pause that follows a point in mode 5.
	 */
	private static boolean waiting;

	/**
	 * Clears the shared phase state for a new mode. score and selectedIndex are not touched here.
	 */
	public static void setMode(int newMode) {
		mode = newMode;
		falling = false;
		pendingIndex = -1;
		fallCounter = 0;
		activeSlot = -1;
		// These fields are read only by the mode 5 paths.
		if (mode == 5) {
			waiting = false;
			speed = 5;
			initialized = false;
			angle = 0;
		}
	}

	/**
	 * Routes a tap on pieces[touchIndex] to the logic of the current mode. tappedIndex is a copy
	 * so that mode 1 can redirect it to the current selection.
	 */
	public static void handleTouch(int touchIndex, Piece[] pieces) {
		int tappedIndex = touchIndex;
		switch (mode) {
			case 0:
				// Piece 0 never reacts. effectId < 0 marks a piece with no partner, and busy marks
				// a piece already locked by a match.
				if (tappedIndex != 0 && pieces[tappedIndex].effectId >= 0
						&& !pieces[tappedIndex].busy) {
					// Second tap on another piece: the selected piece hides, its effectId partner
					// reappears with the tapped piece's image, and the tapped piece takes the
					// selected image. Both receivers are then checked for a match.
					if (selectedIndex >= 0 && selectedIndex != tappedIndex) {
						// Kept before any attach call so that the tapped piece can receive the
						// original image afterwards.
						int selectedSpriteId = pieces[selectedIndex].spriteId;
						pieces[selectedIndex].enabled = false;
						pieces[selectedIndex].visible = false;
						pieces[pieces[selectedIndex].effectId].enabled = true;
						pieces[pieces[selectedIndex].effectId].visible = true;
						pieces[pieces[selectedIndex].effectId].attach(pieces[tappedIndex].spriteId);
						pieces[tappedIndex].attach(selectedSpriteId);

						// A value equal to the one in enableList[0] counts as a match. The piece
						// then shows its disableList[0] value and adds one point.
						if (pieces[tappedIndex].spriteId == pieces[pieces[tappedIndex].enableList[0]].spriteId) {
							pieces[tappedIndex].attach(pieces[pieces[tappedIndex].disableList[0]].spriteId);
							pieces[tappedIndex].busy = true;
							score++;
						}
						// Applies the same match test to the partner piece, which has just
						// received the tapped image.
						if (pieces[pieces[selectedIndex].effectId].spriteId
								== pieces[pieces[pieces[selectedIndex].effectId].enableList[0]].spriteId) {
							pieces[pieces[selectedIndex].effectId].attach(
									pieces[pieces[pieces[selectedIndex].effectId].disableList[0]].spriteId);
							pieces[pieces[selectedIndex].effectId].busy = true;
							score++;
						}
						selectedIndex = -1;
					} else {
						// First tap, or a tap on the selected piece itself: the piece hides and
						// its partner shows its image. selectedIndex becomes that partner, or -1
						// when a selection already existed.
						pieces[tappedIndex].enabled = false;
						pieces[tappedIndex].visible = false;
						pieces[pieces[tappedIndex].effectId].attach(pieces[tappedIndex].spriteId);
						pieces[pieces[tappedIndex].effectId].enabled = true;
						pieces[pieces[tappedIndex].effectId].visible = true;
						selectedIndex = selectedIndex < 0 ? pieces[tappedIndex].effectId : -1;
					}
				}
				break;
			case 1:
				if (!falling) {
					// Reaches the placement branch when the tapped piece is disabled, or when a
					// selection exists that is not this piece, its itemId or its partner.
					if (!pieces[tappedIndex].enabled
							|| (selectedIndex != -1 && selectedIndex != tappedIndex
							&& pieces[tappedIndex].itemId != selectedIndex
							&& pieces[tappedIndex].effectId != selectedIndex)) {
						// With an enabled tapped piece this branch is reached only when
						// selectedIndex != -1, so the lookups below are valid. An itemId of 255 or
						// more blocks placement.
						if (pieces[tappedIndex].enabled
								&& pieces[tappedIndex].itemId < 255) {
							// A point is lost when the piece at disableList[0] of the selection
							// still held a sprite. That piece is then cleared.
							if (pieces[pieces[selectedIndex].disableList[0]].sprite != null) {
								score--;
							}
							pieces[pieces[selectedIndex].disableList[0]].sprite = null;
							pieces[selectedIndex].sprite = null;

							int placeIndex = pieces[tappedIndex].effectId;
							// Fills the partner first and falls back to itemId when the partner
							// is occupied.
							if (pieces[placeIndex].sprite != null) {
								placeIndex = pieces[tappedIndex].itemId;
							}
							pieces[placeIndex].attach(pieces[pieces[selectedIndex].showList[0]].spriteId);
							// Arrays are assigned by reference, so the placed piece and the former
							// selection share the same showList and enableList.
							pieces[placeIndex].showList = pieces[selectedIndex].showList;
							pieces[placeIndex].enableList = pieces[selectedIndex].enableList;
							pieces[placeIndex].attach(pieces[pieces[placeIndex].showList[0]].spriteId);

							selectedIndex = -1;
							// Restores the idle state: the enableList cells of piece 0 become tappable
							// again and its showList cells do not.
							for (int i = 0; i < pieces[0].enableList.length; i++) {
								pieces[pieces[0].enableList[i]].enabled = true;
							}
							for (int j = 0; j < pieces[0].showList.length; j++) {
								pieces[pieces[0].showList[j]].enabled = false;
							}
							// Match test for the placed piece. A match gives its disableList[0]
							// piece the image of that piece's own partner and scores.
							if (pieces[placeIndex].spriteId
									== pieces[pieces[placeIndex].hideList[0]].spriteId) {
								pieces[pieces[placeIndex].disableList[0]].attach(
										pieces[pieces[pieces[placeIndex].disableList[0]].effectId].spriteId);
								score++;
							}
						}
					} else {
						// A tap on the itemId or partner of the selection is treated as a tap on
						// the selection itself.
						if (pieces[tappedIndex].itemId == selectedIndex
								|| pieces[tappedIndex].effectId == selectedIndex) {
							tappedIndex = selectedIndex;
						}
						if (pieces[tappedIndex].sprite != null) {
							// Selects the piece. It shows its enableList[0] image and swaps which
							// cells of piece 0 are tappable, the reverse of the idle state.
							if (pieces[tappedIndex].spriteId != pieces[pieces[tappedIndex].enableList[0]].spriteId) {
								pieces[tappedIndex].attach(pieces[pieces[tappedIndex].enableList[0]].spriteId);
								selectedIndex = tappedIndex;
								for (int a = 0; a < pieces[0].enableList.length; a++) {
									pieces[pieces[0].enableList[a]].enabled = false;
								}
								for (int b = 0; b < pieces[0].showList.length; b++) {
									pieces[pieces[0].showList[b]].enabled = true;
								}
								pieces[tappedIndex].enabled = true;
								// When the partner's itemId and effectId pieces are both occupied,
								// no fall starts. Otherwise the partner starts falling in update.
								if (pieces[pieces[pieces[tappedIndex].effectId].itemId].sprite != null
										&& pieces[pieces[pieces[tappedIndex].effectId].effectId].sprite != null) {
									break;
								}
								falling = true;
								pendingIndex = pieces[tappedIndex].effectId;
							} else {
								pieces[tappedIndex].attach(pieces[pieces[tappedIndex].showList[0]].spriteId);
								selectedIndex = -1;
								for (int c = 0; c < pieces[0].enableList.length; c++) {
									pieces[pieces[0].enableList[c]].enabled = true;
								}
								for (int d = 0; d < pieces[0].showList.length; d++) {
									pieces[pieces[0].showList[d]].enabled = false;
								}
							}
						}
					}
				}
				break;
			case 2:
				if (pieces[tappedIndex].enabled) {
					// First tap on an occupied piece highlights it with enableList[0] and starts
					// its animation.
					if (selectedIndex == -1 && pieces[tappedIndex].sprite != null) {
						pieces[tappedIndex].attach(pieces[pieces[tappedIndex].enableList[0]].spriteId);
						pieces[tappedIndex].setSelected(true);
						pieces[tappedIndex].setAnimating(true);
						selectedIndex = tappedIndex;
					} else if (selectedIndex == tappedIndex) {
						// Indices up to 12 revert through showList[0]; higher indices revert
						// through disableList[0].
						if (tappedIndex <= 12) {
							pieces[tappedIndex].attach(pieces[pieces[tappedIndex].showList[0]].spriteId);
						} else {
							pieces[tappedIndex].attach(pieces[pieces[tappedIndex].disableList[0]].spriteId);
						}
						pieces[tappedIndex].setSelected(false);
						pieces[tappedIndex].setAnimating(false);
						selectedIndex = -1;
					} else if (pieces[tappedIndex].sprite == null && selectedIndex >= 0) {
						pieces[tappedIndex].showList = pieces[selectedIndex].showList;
						pieces[tappedIndex].enableList = pieces[selectedIndex].enableList;
						pieces[tappedIndex].hideList = pieces[selectedIndex].hideList;
						pieces[tappedIndex].disableList = pieces[selectedIndex].disableList;
						if (tappedIndex > 12) {
							if (pieces[pieces[tappedIndex].effectId].spriteId
									== pieces[pieces[selectedIndex].showList[0]].spriteId) {
								pieces[tappedIndex].attach(pieces[pieces[tappedIndex].hideList[0]].spriteId);
								pieces[tappedIndex].enabled = false;
								score++;
							} else {
								pieces[tappedIndex].attach(pieces[pieces[tappedIndex].disableList[0]].spriteId);
							}
						} else {
							pieces[tappedIndex].attach(pieces[pieces[tappedIndex].showList[0]].spriteId);
						}
						pieces[tappedIndex].setSelected(true);
						// The source gives up its sprite, so each drop moves one item.
						pieces[selectedIndex].sprite = null;
						selectedIndex = -1;
					}
				}
				break;
			case 3:
				if (pieces[tappedIndex].enabled) {
					// Same select and unselect pattern as mode 2, but the highlight comes from
					// disableList[0].
					if (selectedIndex == -1 && pieces[tappedIndex].sprite != null) {
						pieces[tappedIndex].attach(pieces[pieces[tappedIndex].disableList[0]].spriteId);
						pieces[tappedIndex].setSelected(true);
						pieces[tappedIndex].setAnimating(true);
						selectedIndex = tappedIndex;
					} else if (selectedIndex >= 0 && selectedIndex == tappedIndex
							&& pieces[tappedIndex].sprite != null) {
						pieces[tappedIndex].attach(pieces[pieces[tappedIndex].showList[0]].spriteId);
						pieces[tappedIndex].setSelected(false);
						pieces[tappedIndex].setAnimating(false);
						selectedIndex = -1;
					} else if (selectedIndex >= 0 && pieces[tappedIndex].sprite == null
							&& pieces[selectedIndex].effectId == tappedIndex) {
						pieces[tappedIndex].attach(pieces[pieces[selectedIndex].hideList[0]].spriteId);
						pieces[selectedIndex].sprite = null;
						pieces[tappedIndex].setSelected(true);
						pieces[tappedIndex].enabled = false;
						pieces[selectedIndex].enabled = false;
						selectedIndex = -1;
						score++;
					}
				}
				break;
			case 4:
				if (pieces[tappedIndex].enabled) {
					if (selectedIndex == -1) {
						// The first tap shows the alternate image and keeps the selection. Any
						// second tap ends the selection in every case (see the reset below).
						pieces[tappedIndex].attach(pieces[pieces[tappedIndex].hideList[0]].spriteId);
						selectedIndex = tappedIndex;
						break;
					} else if (selectedIndex != tappedIndex) {
						// Swaps image arrays between two pieces. Each piece whose showList[0] now
						// points at its own partner is locked and scores.
						int[] swapTargets = pieces[selectedIndex].showList;
						pieces[selectedIndex].showList = pieces[tappedIndex].showList;
						pieces[tappedIndex].showList = swapTargets;
						int[] swapAlternates = pieces[selectedIndex].hideList;
						pieces[selectedIndex].hideList = pieces[tappedIndex].hideList;
						pieces[tappedIndex].hideList = swapAlternates;
						if (pieces[selectedIndex].showList[0] == pieces[selectedIndex].effectId) {
							pieces[selectedIndex].attach(pieces[pieces[selectedIndex].disableList[0]].spriteId);
							pieces[selectedIndex].enabled = false;
							score++;
						} else {
							pieces[selectedIndex].attach(pieces[pieces[selectedIndex].showList[0]].spriteId);
						}
						if (pieces[tappedIndex].showList[0] == pieces[tappedIndex].effectId) {
							pieces[tappedIndex].attach(pieces[pieces[tappedIndex].disableList[0]].spriteId);
							pieces[tappedIndex].enabled = false;
							score++;
						} else {
							pieces[tappedIndex].attach(pieces[pieces[tappedIndex].showList[0]].spriteId);
						}
					} else {
						// A second tap on the same piece restores its normal image.
						pieces[tappedIndex].attach(pieces[pieces[tappedIndex].showList[0]].spriteId);
					}
					selectedIndex = -1;
				}
				break;
			case 5:
				// Serve: a tap on piece 0 or 1 while pieces[1] is enabled launches the ball at a
				// random 45° up or down. activeSlot 0 lets update move it.
				if ((tappedIndex == 1 || tappedIndex == 0) && pieces[1].enabled) {
					angle = GameScreen.random.nextInt(2) == 0 ? -45 : 45;
					pieces[1].enabled = false;
					activeSlot = 0;
				}
				break;
			case 6:
				handleStack(tappedIndex, pieces);
				break;
			case 7:
				// Only without a touch screen. On a touch screen, updateDrag does its own
				// selection through AreaScene.findCell.
				if (!Device.touchScreen && pieces[tappedIndex].enabled) {
					// The previous selection returns to its showList[0] image. Tapping the same
					// piece again only deselects it.
					if (selectedIndex >= 0) {
						pieces[selectedIndex].attach(pieces[pieces[selectedIndex].showList[0]].spriteId);
					}
					if (selectedIndex != tappedIndex) {
						pieces[tappedIndex].attach(pieces[pieces[tappedIndex].hideList[0]].spriteId);
						selectedIndex = tappedIndex;
					} else {
						selectedIndex = -1;
					}
				}
				break;
			case 8:
				handleLift(tappedIndex, pieces);
				break;
			case 9:
				handleTimedPick(tappedIndex, pieces);
				break;
			case 10:
				handleCycle(tappedIndex, pieces);
		}
		// In every mode except 5 and 10 the first tap starts the bonus gauge.
		if (!GameScreen.gaugeRunning && mode != 10 && mode != 5) {
			GameScreen.gaugeRunning = true;
		}
	}

	/**
	 * Mode 6 moves items from pickup slots to drop slots, comparing requiredCount values as
	 * levels.
	 */
	private static void handleStack(int tappedIndex, Piece[] pieces) {
		if (pieces[tappedIndex].enabled) {
			// Indices below 13 are the pickup slots. Higher ones are drop slots whose itemId
			// holds the displayed item.
			if (tappedIndex < 13) {
				// While something is selected, a tap on any pickup slot cancels that selection
				// rather than switching to the new slot.
				if (selectedIndex >= 0) {
					pieces[selectedIndex].attach(pieces[pieces[selectedIndex].showList[0]].spriteId);
					pieces[selectedIndex].setAnimating(false);
					selectedIndex = -1;
				} else if (pieces[tappedIndex].sprite != null) {
					pieces[tappedIndex].attach(pieces[pieces[tappedIndex].enableList[0]].spriteId);
					pieces[tappedIndex].setAnimating(true);
					selectedIndex = tappedIndex;
				}
			} else if (selectedIndex == -1) {
				// Clearing an occupied drop slot shows events[0] when the level of the filling
				// pickup is at most this slot's level, or deactivateList[0] otherwise. The point
				// from an exact match is taken back, and done=false lets update finish the
				// removal.
				if (pieces[pieces[tappedIndex].itemId].sprite != null) {
					if (pieces[pieces[tappedIndex].effectId].requiredCount
							<= pieces[tappedIndex].requiredCount) {
						pieces[pieces[tappedIndex].itemId].attach(pieces[pieces[pieces[tappedIndex].itemId].events[0]].spriteId);
					} else {
						pieces[pieces[tappedIndex].itemId].attach(pieces[pieces[pieces[tappedIndex].itemId].deactivateList[0]].spriteId);
					}
					pieces[pieces[tappedIndex].itemId].setAnimating(true);
					if (pieces[pieces[tappedIndex].effectId].requiredCount
							== pieces[tappedIndex].requiredCount) {
						score--;
					}
					pieces[tappedIndex].done = false;
					selectedIndex = -1;
				}
			} else if (pieces[pieces[tappedIndex].itemId].sprite == null) {
				// Filling an empty drop slot shows enableList[0] when the selected level fits, at
				// most the slot's level, or showList[0] otherwise.
				if (pieces[selectedIndex].requiredCount <= pieces[tappedIndex].requiredCount) {
					pieces[pieces[tappedIndex].itemId].attach(pieces[pieces[pieces[tappedIndex].itemId].enableList[0]].spriteId);
				} else {
					pieces[pieces[tappedIndex].itemId].attach(pieces[pieces[pieces[tappedIndex].itemId].showList[0]].spriteId);
				}
				// A point is earned only for an exact level match. effectId records which pickup
				// slot filled this drop slot.
				if (pieces[selectedIndex].requiredCount == pieces[tappedIndex].requiredCount) {
					score++;
				}
				pieces[tappedIndex].effectId = selectedIndex;
				pieces[selectedIndex].sprite = null;
				selectedIndex = -1;
			}
		}
	}

	/**
	 * Mode 8 moves pieces between column slots and carries each piece's requiredCount level with
	 * it.
	 */
	private static void handleLift(int tappedIndex, Piece[] pieces) {
		if (pieces[tappedIndex].enabled) {
			if (selectedIndex == -1 && pieces[tappedIndex].sprite != null) {
				// Lifts the piece by a tenth of its height, for example 5 pixels for a height of
				// 50.
				pieces[tappedIndex].setY(pieces[tappedIndex].offsetY - pieces[tappedIndex].height / 10);
				selectedIndex = tappedIndex;
				// For each column in enableList, enables the first empty slot of its showList and
				// disables the occupied slots before it. Slots after that first empty one keep
				// their state.
				for (int l = 0; l < pieces[tappedIndex].enableList.length; l++) {
					for (int t = 0; t < pieces[pieces[tappedIndex].enableList[l]].showList.length; t++) {
						if (pieces[pieces[pieces[tappedIndex].enableList[l]].showList[t]].sprite == null) {
							pieces[pieces[pieces[tappedIndex].enableList[l]].showList[t]].enabled = true;
							break;
						}
						pieces[pieces[pieces[tappedIndex].enableList[l]].showList[t]].enabled = false;
					}
				}
			} else if (selectedIndex == tappedIndex && pieces[tappedIndex].sprite != null) {
				pieces[tappedIndex].setY(pieces[tappedIndex].offsetY + pieces[tappedIndex].height / 10);
				refreshGroups(pieces);
				selectedIndex = -1;
			} else if (selectedIndex >= 0 && pieces[tappedIndex].sprite == null) {
				pieces[selectedIndex].setY(pieces[selectedIndex].offsetY + pieces[selectedIndex].height / 10);
				pieces[tappedIndex].attach(pieces[selectedIndex].spriteId);
				pieces[selectedIndex].sprite = null;
				pieces[tappedIndex].requiredCount = pieces[selectedIndex].requiredCount;
				refreshGroups(pieces);
				selectedIndex = -1;
			}
		}
	}

	/** Enables the top occupied slot of each column; score is 1 only when every column holds one level. */
	private static void refreshGroups(Piece[] pieces) {
		score = 1;
		// The columns are pieces[1] to pieces[3]. Each showList lists the slots in order.
		for (int i = 1; i < 4; i++) {
			boolean topFound = false;
			byte firstLevel = pieces[pieces[i].showList[0]].requiredCount;
			for (int j = 0; j < pieces[i].showList.length; j++) {
				// The top is the first slot that is last or is followed by an empty slot. Example:
				// with slots a, b, c where only c is empty, a is disabled, b is enabled and c is
				// disabled. An empty column enables its first slot.
				if (!topFound && (j == pieces[i].showList.length - 1
						|| pieces[pieces[i].showList[j + 1]].sprite == null)) {
					pieces[pieces[i].showList[j]].enabled = true;
					topFound = true;
				} else {
					pieces[pieces[i].showList[j]].enabled = false;
				}
				// Empty slots are skipped in the level check.
				if (pieces[pieces[i].showList[j]].sprite != null
						&& pieces[pieces[i].showList[j]].requiredCount != firstLevel) {
					score = 0;
				}
			}
		}
	}

	/**
	 * Mode 9: tapping piece 1 draws a random piece, and a tap on another slot starts a 1500 ms
	 * timer that update resolves.
	 */
	private static void handleTimedPick(int tappedIndex, Piece[] pieces) {
		// Taps are ignored while update still resolves an earlier slot.
		if (pieces[tappedIndex].enabled && activeSlot < 0) {
			if (selectedIndex == -1) {
				if (tappedIndex == 1) {
					// pick a random slot that has not been removed yet
					while ((selectedIndex = pieces[tappedIndex].showList[GameScreen.random.nextInt(8)]) == -1) {
					}
					// The chosen entry of pieces[1].showList is shown in pieces[2] and marked
					// empty.
					Piece picked = pieces[selectedIndex];
					pieces[2].attach(pieces[picked.enableList[0]].spriteId);
					picked.sprite = null;
				}
			} else {
				Piece picked = pieces[selectedIndex];
				Piece tapped = pieces[tappedIndex];
				// Tapping piece 1 again puts the drawn piece back and clears pieces[2].
				if (tappedIndex == 1) {
					picked.attach(pieces[picked.showList[0]].spriteId);
					pieces[2].sprite = null;
					selectedIndex = -1;
					return;
				}
				// Marks the guess with deactivateList[0] and arms the first timed stage in update.
				tapped.attach(pieces[tapped.deactivateList[0]].spriteId);
				lastTime = System.currentTimeMillis();
				activeSlot = tappedIndex;
				tapped.done = false;
			}
		}
	}

	/**
	 * Mode 10: the player repeats a sequence shown by updateSequence, one tap per step.
	 * selectedIndex is the position in the sequence.
	 */
	private static void handleCycle(int tappedIndex, Piece[] pieces) {
		// Input is accepted only while activeSlot is -1, after the sequence has been shown.
		if (pieces[tappedIndex].enabled && activeSlot == -1) {
			// Piece 2 starts the game. activeSlot -2 makes updateSequence build the first sequence
			// once 1500 ms have passed since lastTime.
			if (tappedIndex == 2) {
				pieces[tappedIndex].visible = false;
				pieces[tappedIndex].enabled = false;
				activeSlot = -2;
				for (int i = 0; i < pieces[1].enableList.length; i++) {
					pieces[pieces[1].enableList[i]].enabled = true;
				}
				// pieces[3].showList is indexed by score, so it needs at least goalCounts[mode] + 1
				// entries.
				pieces[3].attach(pieces[pieces[3].showList[score]].spriteId);
				pieces[3].setAnimating(true);
				return;
			}
			Piece board = pieces[1];
			Piece tapped = pieces[tappedIndex];
			// The tapped cell shows hideList[0], and the display slot for this step shows the
			// image of the tapped cell's partner.
			tapped.attach(pieces[tapped.hideList[0]].spriteId);
			pieces[board.showList[selectedIndex]].attach(pieces[tapped.effectId].spriteId);
			// A wrong tap ends the round with no point. frameDelay drops by 20 only while it is
			// above 100.
			if (board.hideList[selectedIndex] != tappedIndex) {
				if (GameScreen.frameDelay > 100) {
					GameScreen.frameDelay -= 20;
				}
				activeSlot = -2;
				lastTime = System.currentTimeMillis();
				return;
			}
			// Example: at score 0 the sequence has 3 steps, and the third correct tap makes
			// selectedIndex 3, ending the round. The score then rises to 1 and the next sequence
			// has 4 steps.
			if (++selectedIndex == board.hideList.length) {
				activeSlot = -2;
				score++;
				pieces[3].attach(pieces[pieces[3].showList[score]].spriteId);
				pieces[3].setAnimating(true);
				lastTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Per-frame work for the modes that animate or run timers. Modes without a case here change
	 * state only in handleTouch.
	 */
	public static void update(Piece[] pieces) {
		switch (mode) {
			case 1:
				// Each frame it sets the pending piece's Y to its offsetY plus half its height.
				// After 11 frames, AreaScene.unloadOverview runs on every following frame.
				if (falling) {
					if (pendingIndex >= 0) {
						Piece fallingPiece = pieces[pendingIndex];
						fallingPiece.setY(fallingPiece.offsetY + (fallingPiece.height >> 1));
						fallCounter++;
					}
					if (fallCounter > 10) {
						AreaScene.unloadOverview();
					}
				}
				return;
			case 5:
				// paddle game: pieces[5] is the player paddle, pieces[6] the opponent, pieces[7] the ball
				if (activeSlot != 5) {
					if (waiting) {
						// After a 2000 ms pause the match-end checks run in this order. The score
						// check comes first and holds whoever won the last point.
						if (lastTime + 2000L < System.currentTimeMillis()) {
							waiting = false;
							// Once score stands at goalCounts[mode] - 1, it is raised to the goal
							// and the match ends without another serve.
							if (score == AreaTable.goalCounts[mode] - 1) {
								score++;
								activeSlot = 5;
								falling = false;
								break;
							}
							// selectedIndex counts the opponent's points here. At goalCounts[mode]
							// - 1 the match ends with falling set and the overview unloaded.
							if (selectedIndex == AreaTable.goalCounts[mode] - 1) {
								falling = true;
								activeSlot = 5;
								AreaScene.unloadOverview();
								break;
							}
							// Resets paddles and ball for the next serve. After an opponent point
							// the ball starts at the court's left, otherwise at the computed
							// offset from the paddles.
							falling = false;
							pieces[5].setY(pieces[1].offsetY);
							pieces[6].setY(pieces[1].offsetY);
							pieces[7].setY(pieces[1].offsetY);
							if (activeSlot == 1) {
								pieces[7].setX(pieces[1].offsetX);
							} else {
								pieces[7].setX(pieces[1].offsetX + pieces[6].left - pieces[5].right - pieces[7].width);
							}
							pieces[1].enabled = true;
							pieces[9].sprite = null;
							speed = 5;
						}
						break;
					}
					if (!initialized) {
						Piece court = pieces[1];
						boardLeft = court.left;
						boardTop = court.top;
						boardWidth = court.width;
						boardHeight = court.height;
						// Opponent points start at 0.
						selectedIndex = 0;
						initialized = true;
					}
					if (angle != 0) {
						Piece ball = pieces[7];
						// Casting truncates toward zero. At speed 5 and 45°, 5 × 0.7071 ≈ 3.54, so
						// the ball moves 3 pixels on each axis.
						int dx = (int) (speed * Math.cos(Math.toRadians(angle)));
						int dy = (int) (speed * Math.sin(Math.toRadians(angle)));
						ball.setX(ball.offsetX + dx);
						ball.setY(ball.offsetY + dy);
						boolean bounced = false;
						if (!falling) {
							// The ball hits the player's paddle when its left edge reaches the
							// paddle's inner edge and the two overlap vertically. The ball is
							// pushed back to that edge.
							if (ball.left <= boardLeft + pieces[5].width) {
								if (ball.bottom >= pieces[5].top && pieces[5].bottom >= ball.top) {
									ball.setX(ball.offsetX + boardLeft - ball.left + pieces[5].width);
									// Mirrors the horizontal direction and adds jitter from -10 to
									// 9 degrees. Example: 135 becomes 45 before the jitter.
									angle = 180 - angle + GameScreen.random.nextInt(20) - 10;
									bounced = true;
								} else {
									// A miss lets the ball continue to the left wall. frameDelay
									// drops by 20 only while it is above 100.
									falling = true;
									if (GameScreen.frameDelay > 100) {
										GameScreen.frameDelay -= 20;
									}
								}
							}
						} else if (ball.left <= boardLeft) {
							// At the left wall the ball stops and the opponent scores. pieces[11]
							// shows the new count from its showList, and activeSlot 1 records who
							// scored.
							ball.setX(ball.offsetX + boardLeft - ball.left);
							angle = 0;
							speed = 0;
							waiting = true;
							pieces[9].attach(pieces[pieces[9].showList[0]].spriteId);
							pieces[9].setAnimating(true);
							lastTime = System.currentTimeMillis();
							activeSlot = 1;
							selectedIndex++;
							pieces[11].attach(pieces[pieces[11].showList[selectedIndex]].spriteId);
						}
						if (!falling) {
							// Mirror of the player check for the opponent paddle at the right side
							// of the court.
							if (ball.right >= boardLeft + boardWidth - pieces[6].width) {
								if (ball.bottom >= pieces[6].top && pieces[6].bottom >= ball.top) {
									ball.setX(ball.offsetX + boardLeft + boardWidth - ball.right - pieces[6].width);
									angle = 180 - angle + GameScreen.random.nextInt(20) - 10;
									bounced = true;
								} else {
									falling = true;
								}
							}
						} else if (ball.right >= boardLeft + boardWidth) {
							// At the right wall the player scores. pieces[10] shows score from its
							// showList, so that list needs an entry for every score reached.
							ball.setX(ball.offsetX + boardLeft + boardWidth - ball.right);
							angle = 0;
							speed = 0;
							waiting = true;
							pieces[9].attach(pieces[pieces[9].showList[0]].spriteId);
							pieces[9].setAnimating(true);
							lastTime = System.currentTimeMillis();
							activeSlot = 2;
							score++;
							pieces[10].attach(pieces[pieces[10].showList[score]].spriteId);
						}
						// The top and bottom walls negate the angle, which reverses only the
						// vertical motion.
						if (ball.top <= boardTop) {
							ball.setY(ball.offsetY + boardTop - ball.top);
							angle = -angle;
							bounced = true;
						}
						if (ball.bottom >= boardTop + boardHeight) {
							ball.setY(ball.offsetY + boardTop + boardHeight - ball.bottom);
							angle = -angle;
							bounced = true;
						}
						// Speed rises by at most 1 per frame, even when several bounces happen in
						// one frame.
						if (bounced && speed < 80) {
							speed++;
						}
					}
					// The paddle moves only while the ball is in play or at rest, not after a
					// miss.
					if ((Pointer.dragging || Keys.up || Keys.down) && !falling) {
						Piece paddle = pieces[5];
						int dy = 0;
						if (Device.touchScreen) {
							dy = Pointer.deltaY;
						} else {
							if (Keys.up) {
								// Keys move half the height of pieces[2] per frame. A touch screen uses
								// the pointer delta instead.
								dy = -pieces[2].height >> 1;
							}
							if (Keys.down) {
								dy = pieces[2].height >> 1;
							}
						}
						paddle.setY(paddle.offsetY + dy);
						// While the ball waits to be served after an opponent point or before the
						// first serve, it rides along with the paddle.
						if (angle == 0 && activeSlot != 2) {
							pieces[7].setY(pieces[7].offsetY + dy);
						}
						Pointer.deltaY = 0;
						// Clamps the paddle, and a resting ball with it, inside the court.
						if (paddle.top < boardTop) {
							paddle.setY(paddle.offsetY + boardTop - paddle.top);
							if (angle == 0 && activeSlot != 2) {
								pieces[7].setY(pieces[7].offsetY + boardTop - pieces[7].top);
							}
						}
						if (paddle.bottom > boardTop + boardHeight) {
							paddle.setY(paddle.offsetY + boardTop + boardHeight - paddle.bottom);
							if (angle == 0 && activeSlot != 2) {
								pieces[7].setY(pieces[7].offsetY + boardTop + boardHeight - pieces[7].bottom);
							}
						}
					}
					if (!falling) {
						int step;
						// The opponent paddle follows the ball's top at the ball's vertical speed,
						// capped at 7. Example: speed 20 at 45° gives 14, so the step is 7.
						if ((step = Math.abs((int) (speed * Math.sin(Math.toRadians(angle))))) > 7) {
							step = 7;
						}
						if (pieces[6].top < pieces[7].top) {
							pieces[6].setY(pieces[6].offsetY + step);
						}
						if (pieces[6].top > pieces[7].top) {
							pieces[6].setY(pieces[6].offsetY - step);
						}
					}
				}
				return;
			case 6:
				for (int i = 0; i < pieces.length; i++) {
					// Finishes each pending removal only once, after the animation of its
					// itemId ends.
					if (!pieces[i].done && pieces[pieces[i].itemId].ready) {
						pieces[pieces[i].itemId].sprite = null;
						// Puts the recorded pickup slot back to its showList[0] image after the
						// drop slot's item animation ends.
						pieces[pieces[i].effectId].attach(pieces[pieces[pieces[i].effectId].showList[0]].spriteId);
						pieces[i].done = true;
					}
				}
				return;
			case 7:
				updateDrag(pieces);
				return;
			case 9:
				// Both stages wait 1500 ms after lastTime.
				if (activeSlot >= 0 && System.currentTimeMillis() - lastTime >= 1500L) {
					if (!pieces[activeSlot].done) {
						// First stage: a slot that is not the drawn piece's effectId reverts both
						// pieces and frees input. A correct slot reveals its partner and restarts
						// the timer for the second stage.
						if (pieces[selectedIndex].effectId != activeSlot) {
							pieces[activeSlot].attach(pieces[pieces[activeSlot].showList[0]].spriteId);
							pieces[selectedIndex].attach(pieces[pieces[selectedIndex].showList[0]].spriteId);
							pieces[activeSlot].done = true;
							selectedIndex = -1;
							activeSlot = -1;
						} else {
							pieces[activeSlot].done = true;
							pieces[pieces[activeSlot].effectId].attach(
									pieces[pieces[pieces[activeSlot].effectId].showList[0]].spriteId);
							lastTime = System.currentTimeMillis();
							pieces[activeSlot].removable = false;
						}
						// Runs for both outcomes, so pieces[2] is always cleared.
						pieces[2].sprite = null;
						break;
					}
					// Second stage of a correct guess: the slot shows enableList[0] and is
					// disabled.
					if (!pieces[activeSlot].removable) {
						pieces[activeSlot].attach(pieces[pieces[activeSlot].enableList[0]].spriteId);
						pieces[activeSlot].removable = true;
						pieces[activeSlot].enabled = false;
						// The drawn piece is marked -1 in pieces[1].showList, so handleTimedPick
						// never draws it again.
						for (int i = 0; i < pieces[1].showList.length; i++) {
							if (pieces[1].showList[i] == selectedIndex) {
								pieces[1].showList[i] = -1;
							}
						}
						selectedIndex = -1;
						activeSlot = -1;
						score++;
					}
				}
				return;
			case 10:
				updateSequence(pieces);
				break;
			default:
				break;
		}
	}

	/**
	 * Mode 7: press to select a cell, drag it with the pointer or keys, and release or press fire
	 * to drop it.
	 */
	private static void updateDrag(Piece[] pieces) {
		if (Pointer.pressed) {
			// The cursor is moved to the pointer before AreaScene.findCell is called for the
			// press.
			MainMenuScreen.cursor.x = Pointer.x;
			MainMenuScreen.cursor.y = Pointer.y;
			int hitIndex;
			if ((hitIndex = AreaScene.findCell(false)) >= 0 && pieces[hitIndex].enabled) {
				Piece hit = pieces[hitIndex];
				if (selectedIndex >= 0) {
					Piece previous = pieces[selectedIndex];
					previous.attach(pieces[previous.showList[0]].spriteId);
				}
				if (selectedIndex != hitIndex) {
					hit.attach(pieces[hit.hideList[0]].spriteId);
					selectedIndex = hitIndex;
				} else {
					selectedIndex = -1;
				}
			}
			Pointer.reset();
		}
		// Keys drive the drag without a touch screen. Otherwise only an active pointer drag does.
		if ((Pointer.dragging || !Device.touchScreen) && selectedIndex >= 0) {
			int dx = 0;
			int dy = 0;
			if (Device.touchScreen) {
				dx = Pointer.deltaX;
				dy = Pointer.deltaY;
			} else {
				if (Keys.left) {
					dx = -AreaScene.scrollStep;
				}
				if (Keys.right) {
					dx = AreaScene.scrollStep;
				}
				if (Keys.up) {
					dy = -AreaScene.scrollStep;
				}
				if (Keys.down) {
					dy = AreaScene.scrollStep;
				}
			}
			// keep the dragged piece 10 pixels inside the frame of pieces[0]
			Piece dragged = pieces[selectedIndex];
			dragged.setX(dragged.offsetX + dx);
			// Example: with pieces[0].right at 300 and a dragged right edge at 295, the piece
			// moves back by 5 to 290.
			if (dragged.right > pieces[0].right - 10) {
				dragged.setX(dragged.offsetX + pieces[0].right - dragged.right - 10);
			}
			if (dragged.left < pieces[0].left + 10) {
				dragged.setX(dragged.offsetX - dragged.left + 10 + pieces[0].left);
			}
			// The pointer deltas are zeroed once applied.
			Pointer.deltaX = 0;
			dragged.setY(dragged.offsetY + dy);
			if (dragged.bottom > pieces[0].bottom - 10) {
				dragged.setY(dragged.offsetY + pieces[0].bottom - dragged.bottom - 10);
			}
			if (dragged.top < pieces[0].top + 10) {
				dragged.setY(dragged.offsetY - dragged.top + 10 + pieces[0].top);
			}
			Pointer.deltaY = 0;
		}
		// The drop succeeds when the dragged top-left corner lies within 20% of the target's size
		// from the target's top-left. Example: a target at left 200 and width 100 accepts left
		// values between 180 and 220, bounds excluded.
		if (Pointer.released || !Device.touchScreen && Keys.fire) {
			if (selectedIndex >= 0) {
				Piece dragged = pieces[selectedIndex];
				Piece target = pieces[dragged.effectId];
				if (dragged.left > target.left - target.width * 0.2 && dragged.left < target.left + target.width * 0.2
						&& dragged.top > target.top - target.height * 0.2
						&& dragged.top < target.top + target.height * 0.2) {
					// On success the target shows the dragged piece's enableList[0] image, and the
					// dragged piece is hidden and disabled.
					target.attach(pieces[dragged.enableList[0]].spriteId);
					target.visible = true;
					dragged.visible = false;
					dragged.enabled = false;
					score++;
				} else {
					dragged.attach(pieces[dragged.showList[0]].spriteId);
				}
				// Keys.clear runs only when a drop was attempted. Pointer.reset runs on every
				// release.
				selectedIndex = -1;
				Keys.clear();
			}
			Pointer.reset();
		}
	}

	/**
	 * Mode 10 playback: it builds the sequence while activeSlot is -2, then shows one step per
	 * 2000 ms. activeSlot -1 leaves the turn to handleCycle.
	 */
	private static void updateSequence(Piece[] pieces) {
		if (activeSlot != -1) {
			if (activeSlot == -2) {
				// No new round starts once score reaches goalCounts[mode].
				if (lastTime + 1500L < System.currentTimeMillis() && score < AreaTable.goalCounts[mode]) {
					// Clears the display slots filled by the previous round's answers.
					for (int i = 0; i < pieces[1].showList.length; i++) {
						pieces[pieces[1].showList[i]].sprite = null;
					}
					// build a new sequence of distinct slots, one longer each round
					int pick = 0;
					// The sequence length is score + 3, drawn from the first 10 enableList entries. Score 0
					// gives 3 steps and score 4 gives 7, so score + 3 must not exceed 10 or the
					// loop never ends.
					pieces[1].hideList = new int[score + 3];
					for (int i = 0; i < pieces[1].hideList.length; i++) {
						boolean repeated = true;
						while (repeated) {
							repeated = false;
							pick = pieces[1].enableList[GameScreen.random.nextInt(10)];
							// Each draw that repeats an earlier entry is rejected and drawn again,
							// so the entries stay distinct.
							for (int j = 0; j < i; j++) {
								if (pieces[1].hideList[j] == pick) {
									repeated = true;
									break;
								}
							}
						}
						pieces[1].hideList[i] = pick;
					}
					activeSlot = pieces[1].hideList[0];
					selectedIndex = 0;
					pieces[activeSlot].attach(pieces[pieces[activeSlot].enableList[0]].spriteId);
					pieces[activeSlot].setAnimating(true);
					lastTime = System.currentTimeMillis();
				}
			} else if (lastTime + 2000L <= System.currentTimeMillis() && pieces[activeSlot].ready) {
				pieces[activeSlot].attach(pieces[pieces[activeSlot].showList[0]].spriteId);
				if (++selectedIndex < pieces[1].hideList.length) {
					activeSlot = pieces[1].hideList[selectedIndex];
					pieces[activeSlot].attach(pieces[pieces[activeSlot].enableList[0]].spriteId);
					pieces[activeSlot].setAnimating(true);
					lastTime = System.currentTimeMillis();
					return;
				}
				// After the last step, input opens with selectedIndex at 0, so handleCycle checks
				// answers from the start.
				activeSlot = -1;
				selectedIndex = 0;
			}
		}
	}
}
