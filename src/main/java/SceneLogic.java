/**
 * Sprite spawning/lifecycle, scene and state-machine handlers, camera control.
 */
public final class SceneLogic extends GameScreen
{
	/**
	 * Releases the slot, then restarts its script. The record starts at lineStarts[slot] and its
	 * first two bytes are skipped. Target type 3 skips two more bytes. Type 2 reads a 16-bit
	 * entity id and binds that entity. Any other type reads nothing more. Example:
	 * lineStarts[slot] = 100 with type 2 reads the id from bytes 102 and 103, and the script then
	 * runs from 106.
	 */
	private static void applySprite(int slot, boolean persist)
	{
		// Releasing first means an entity bound by the last run gets event 23 before a new entity
		// gets event 22.
		releaseSprite(slot);
		
		spriteActive[slot] = true;
		trackStepX[slot]    = -1;
		trackStepY[slot]     = -1;
		// The slot's script ends where the next slot's record begins, so lineStarts needs one
		// more entry than there are slots.
		trackEnd[slot]      = lineStarts[slot + 1];
		trackStart[slot]    = 0;
		trackTime[slot]    = 0;
		int pos = lineStarts[slot] + 2;

		Entity entity;

		switch (trackTarget[slot])
		{
		case 3:
			pos += 2;
			break;
		case 2:
			// The id is little-endian: the byte at pos is the low half. For example, bytes 0x34,
			// 0x12 give id 0x1234.
			short entityId = (short)((trackData[pos + 1] & 0xFF) << 8 | trackData[pos] & 0xFF);
			pos += 2;
			if ((entity = Entity.findEntity(entityId)) != null)
			{
				trackEntities[slot] = entity;
				
				// Entities with a serial above 900 are cast to Unit, so such an entity must be a
				// Unit or the cast throws ClassCastException.
				if (entity.serial > 900)
				{
					Unit asUnit;
					(asUnit = (Unit)entity).subState = asUnit.savedState;
					asUnit.mode = 2;
					asUnit.setAnimation(4);
					asUnit.setFlag(67108864);
					asUnit.passive = true;
					asUnit.stats[4] = 24;
				}
				
				// Event 22 marks the entity as taken by a track; releaseSprite sends the matching
				// event 23.
				entity.setFlag(0x3);
				entity.handleEvent(22, -1, -1);
			}
			break;
		}
		
		trackPos[slot] = pos + 2;
		
		// Bit 0x2 makes releaseIdleSprites restart the slot when its track ends instead of
		// releasing it. Clearing uses -0x3, which equals ~0x2 and so clears only that bit.
		if (persist)
			 trackFlags[slot] |=  0x2;
		else trackFlags[slot] &= -0x3;
	}

	/**
	 * Repeat calls are harmless: the entity reference is nulled, so event 23 goes out once per
	 * binding.
	 */
	private static void releaseSprite(int slot)
	{
		spriteActive[slot] = false;
		
		Entity entity;
		if ((entity = trackEntities[slot]) != null)
			entity.handleEvent(23, -1, -1);
		
		trackEntities[slot] = null;
		trackProps[slot] = null;
	}

	static void releaseAllSprites()
	{
		// In state 2 the shown group is ended through resetViewport first, which also returns play
		// to state 0. The loop below then releases the group's slots a second time, without
		// sending events.
		if (screenType == 2)
			resetViewport();
		
		for (int i = 0; i < lineCount; i++)
			releaseSprite(i);
	}

	/**
	 * A group's slots are contiguous, and its first slot is the sum of the sizes of the groups
	 * before it. Example: groupSizes {3, 2, 4} with group 2 gives slots 5 to 8. Mode 0 releases, 1
	 * pauses with the binding kept, and 2 resumes. Any other mode only records the visit and the
	 * group range. Returns false for an unknown id.
	 */
	static boolean setGroupMode(int groupId, int mode)
	{
		int group;
		for (group = 0; group < groupCount && groupIds[group] != groupId; group++);
	
		if (group == groupCount)
			return false;
	
		{
			// The scene goes in the high bits and group + 1 in the low 8 bits, so a key is never
			// 0, which is the end marker of visitedIds. Example: scene 3, group 0 gives 0x301.
			int visitKey = (sceneId << 8) + group + 1;
			
			found = false;
			// visitedIds fills from the front, so the search stops at the first 0. found is a
			// shared static scratch flag.
			for (int k = 0; k < 128 && visitedIds[k] != 0 && !found; k++)
			{
				if (visitKey == visitedIds[k])
					found = true;
			}
			
			if (!found)
			{
				int k = 0;
				// The key is appended at the first free entry. When all 128 entries are used, the
				// visit is not recorded.
				for (; k < 128 && visitedIds[k] != 0; k++);
				if (k < 128)
					visitedIds[k] = (short)visitKey;
			}
			
			int offset = 0;
			for (int k = 0; k < group; k++)
				offset += groupSizes[k];
			
			// groupStart and groupLength are shared with releaseIdleSprites, which skips these
			// slots, and with resetViewport, which releases them.
			groupStart  = offset;
			groupLength = groupSizes[group];
			
			for (int k = 0; k < groupLength; k++)
			{
				switch (mode)
				{
				case 0: releaseSprite(groupStart + k); break;
				case 1: spriteActive[groupStart + k] = false; break;
				case 2: spriteActive[groupStart + k] = true; break;
				}
			}
		}
		
		needRefresh = false;
		return true;
	}

	/**
	 * Clears the persist bit on each slot of the group, so each track is released instead of
	 * restarted when it ends. Whether a slot is active does not change. Returns false for an
	 * unknown id.
	 */
	static boolean unmarkGroup(int groupId)
	{
		int group;
		for (group = 0; group < groupCount && groupIds[group] != groupId; group++);
		if (group == groupCount)
			return false;
	
		int offset = 0;
		for (int j = 0; j < group; j++)
			offset += groupSizes[j];
		
		for (int j = 0; j < groupSizes[group]; j++)
			trackFlags[offset + j] &= ~2;
		
		return true;
	}

	/**
	 * Starts a group as the on-screen message or cutscene: it enters state 2, records the visit
	 * and applies every slot as non-persistent. Returns false if groupId is unknown.
	 */
	static boolean showMessage(int groupId)
	{
		// This runs before the search, so the player is reset even when groupId is unknown.
		if (player != null)
			player.resetAll();
		
		for (int group = 0; group < groupCount; group++)
		{
			if (groupIds[group] == groupId)
			{
				lastGroup = -1;
				// setGameState(2) reads skipCutscene to choose the soft keys, so the skip flag of
				// the previous show still counts for this call. It is cleared only after.
				setGameState(2);
				skipCutscene = false;
				
				int visitKey = (sceneId << 8) + group + 1;
				
				found = false;
				for (int j = 0; j < 128 && visitedIds[j] != 0 && !found; j++)
				{
					if (visitKey == visitedIds[j])
					{
						found = true;
					}
				}
				
				if (!found)
				{
					int j;
					for (j = 0; j < 128 && visitedIds[j] != 0; j++);
					if (j < 128)
					{
						visitedIds[j] = (short)visitKey;
					}
				}
				
				if (player != null)
					player.returnToIdle();
				
				needRefresh = true;
				Unit.cameraLocked = false;
				Unit.screenChanged = false;
				
				int offset = 0;
				for (int j = 0; j < group; j++)
					offset += groupSizes[j];
				
				groupStart  = offset;
				groupLength = groupSizes[group];
				
				for (int j = 0; j < groupLength; j++)
					applySprite(groupStart + j, false);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Starts every slot of the group with the given persist flag. Unlike showMessage, it changes
	 * no state and records no visit. An unknown id is ignored.
	 */
	static void markGroup(int groupId, boolean persistent)
	{
		int group;
		for (group = 0; group < groupCount && groupIds[group] != groupId; group++);
		if (group == groupCount)
			return;
	
		int offset = 0;
		for (int j = 0; j < group; j++)
			offset += groupSizes[j];
		
		for (int j = 0; j < groupSizes[group]; j++)
			applySprite(offset + j, persistent);
	}

	/**
	 * Ends the shown group: settles the player, recomputes facing, releases the group's slots,
	 * sends camera event 23 (paired with event 22 from setGameState(2)), and returns to state 0.
	 * Music tracks 6 and 7 stop.
	 */
	static void resetViewport()
	{
		ActorLogic.findOverlappingMember(player);
		ActorLogic.applyPendingMove(player);
		
		int newfacing = 0;
		
		if (sceneRequest != lastScene)
			sceneChanged = true;
		
		int i;
		// Stops at the first section start less than 5 below player.animId. Example: sectionStarts
		// {10, 20} with animId 22 stops at 20, giving facing 2. With attribute bit 1 set, the
		// facing is mirrored to 8 - 2 = 6.
		for (i = 0; i < sectionStarts.length && player.animId - sectionStarts[i] >= 5; i++);
		
		if (i != sectionStarts.length)
		{
			if ((player.attributes & 1) != 0)
				newfacing = 8 - player.animId + sectionStarts[i];
			else newfacing =     player.animId - sectionStarts[i];
		}
		
		// newfacing is never below 0 here, so player.facing is always written.
		if (newfacing > -1)
			player.facing = newfacing;
		
		needRefresh = false;
		
		for (i = 0; i < groupLength; i++)
			releaseSprite(groupStart + i);
		
		camera.handleEvent(23, -1, -1);
		
		setGameState(0);
		
		rebuildMenu = true;
		
		if (currentMusic == 7 || currentMusic == 6)
			stopMusic();
	}

	/**
	 * Runs the track of each active slot outside the current group; the group's slots are run by
	 * runTracks instead. When a track reports it has finished, a persistent slot restarts from its
	 * script start and any other slot is released.
	 */
	static void releaseIdleSprites()
	{
		for (int slot = 0; slot < lineCount; slot++)
		{
			boolean finished;
			
			if (spriteActive[slot] && !(slot >= groupStart && slot < groupStart + groupLength))
			{
				finished = runTrack(slot);
				
				if (finished)
				{
					if ((trackFlags[slot] & 2) != 0)
						 applySprite(slot, true);
					else releaseSprite(slot);
				}
			}
		}
	}

	static void handleStateChange()
	{
		// Only screen 0xF runs group tracks.
		if (screenId != 0xF)
			return;
		
		if (skipCutscene)
		{
			// A restart runs runTracks to completion at once, hiding the message and moving the
			// camera on each pass. It blocks until runTracks returns true.
			while (!runTracks())
			{
				textBoxStyle = -1;
				updateCamera();
			}
			
			resetViewport();
			skipCutscene = false;
			
			return;
		}
		
		// In normal play runTracks advances once per call. Unlike the skip path, the end here also
		// retargets the player and reseeds the random generator.
		if (!runTracks())
			return;

		resetViewport();
		ActorLogic.updateTarget(player);
		MathUtil.seedRandom();
	}

	/**
	 * An unknown entity id is ignored.
	 */
	static void sendToEntity(int entityId, int eventId, int value, int extra)
	{
		Entity entity;
		if ((entity = Entity.findEntity(entityId)) != null)
			entity.handleEvent(eventId, value, extra);
	}

	/**
	 * Places the camera at once, with no glide, around focusUnit. That is the player when one
	 * exists, otherwise the unit kept from before, which must not be null. clearSceneState runs
	 * first so snapX and snapY are set before use.
	 */
	static void resetSceneState()
	{
		if (player != null)
			focusUnit = player;
		
		clearSceneState();
		
		nudgeX  = 0;
		nudgeY  = 0;
		
		for (int i = 0; i < 3; i++)
			moveCounters[i] = 0;
		
		computeCameraOffset(focusUnit.facing);
		
		cameraX = viewX;
		cameraY = viewY;
		
		// camDx and camDy then hold this start offset, which mode 3 of updateCamera keeps.
		camera.setPosition(cameraX, cameraY);
		
		camDx = camera.x - focusUnit.x;
		camDy = camera.y - focusUnit.y;
		
		cameraMode = 3;
		
		// Sets a goal 64 pixels left of and 80 pixels above the player; the camera itself is not
		// moved here.
		if (followPlayer)
		{
			cameraX = player.x - MathUtil.toFixed(64);
			cameraY = player.y - MathUtil.toFixed(80);
		}
		
		needRefresh = false;
		
		camIdle    =   0;
		introTimer =  60;
		introStep  =   1;
		
		// resetViewport compares sceneRequest against this value to set sceneChanged.
		lastScene = sceneRequest;
	}

	/**
	 * State 3 does not overwrite nextScreenType, so the state before it can be restored.
	 */
	static void setGameState(int state)
	{
		if (state != 3)
			nextScreenType = screenType;
		
		switch (state)
		{
		// Entities with a serial above 1000 get flag 33554432 (bit 25) in state 0. State 2 clears
		// it again.
		case 0:
			Entity e;
			int k;
			for (k = 0; k < Entity.activeCount; k++)
			{
				if ((e = Entity.entities[Entity.activeIndices[k]]).serial > 1000)
					e.setFlag(33554432);
			}
			
			Collision.setSoftKeys(121, -1, false);
			break;
			
		case 2:
			camera.handleEvent(22, -1, -1);
			
			for (k = 0; k < Entity.activeCount; k++)
			{
				if ((e = Entity.entities[Entity.activeIndices[k]]).serial > 1000)
					e.clearFlag(33554432);
			}
			
			// During a skip, or while skipCount is positive, both soft keys are hidden.
			if (skipCutscene || skipCount > 0)
				 Collision.setSoftKeys(-1, -1, false);
			else Collision.setSoftKeys(121, 5, false);
			break;
			
		case 15:
			lockInput = true;
			gridCols = 6;
			gridRows = 12;
			gridSize = 12;
			soundEnabled = false;
			// State 15 needs a player; a null player throws here.
			player.resetAll();
			break;

		case -1:
			Collision.setSoftKeys(-1, -1, false);
			break;
			
		default:
			break;
		}
		
		// screenType is set last, so the per-state code above still sees the old state.
		screenType = state;
	}

	/**
	 * True only for role 6 in mode 4.
	 */
	public static boolean isTargetSprite(Entity entity)
	{
		return entity.role == 6 && entity.mode == 4;
	}

	/**
	 * cellMap holds one bit per tile, row-major. Cell c is in byte c / 8, bit c % 8, and the size
	 * is rounded up. Example: a 20 x 15 map has 300 cells and needs 38 bytes; tile (3, 2) is cell
	 * 43, byte 5, bit 3. The second pass marks the bounds of each role-8 entity and draws its
	 * tiles.
	 */
	static void rebuildCollisionMap()
	{
		cellMap = new byte[((mapWidth * mapHeight) + 8 - 1) / 8];
		
		for (int cell = 0; cell < mapWidth * mapHeight; cell++)
		{
			int index = cell / 8;
			int bit   = cell % 8;
			
			if (tileTypeInMask(cell % mapWidth, cell / mapWidth, -821624832))
				 cellMap[index] |=  (byte)(1 << bit);
			else cellMap[index] &= ~(byte)(1 << bit);
		}
		
		// Only the first 200 entity slots are scanned.
		for (int ent = 0; ent < 200; ent++)
		{
			if (Entity.entities[ent] == null)
				continue;
			
			if (Entity.entities[ent].role == 4 && Entity.entities[ent].passive)
				continue;
			
			if (Entity.entities[ent].role != 8 || Entity.entities[ent].bounds == null)
				continue;
			
			Entity entity = Entity.entities[ent];
			
			// The sign is taken off before fromFixed and put back after, so negative bounds scale
			// the same way as positive ones. The result is divided into 8-pixel tiles.
			int x0 = (entity.bounds[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(entity.bounds[0])) / 8;
			int y0 = (entity.bounds[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(entity.bounds[1])) / 8;
			int x1 = (entity.bounds[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(entity.bounds[2])) / 8;
			int y1 = (entity.bounds[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(entity.bounds[3])) / 8;
			
			if (x0 < 0) x0 = 0;
			if (y0 < 0) y0 = 0;
			
			if (x1 >= mapWidth) x1 = mapWidth - 1;
			if (y1 >  mapHeight) y1 = mapHeight - 1;
			
			// stats[3] gets the tile code at the centre of the bounds. Example: x0 4 and x1 9 give
			// column 6.
			entity.stats[0x03] = Collision.tileCode(x0 + x1 >> 1, y0 + y1 >> 1);
			int texture = entity.stats[0x01];
			
			int x = 0;
			int y = 0;
			
			for (y = y0; y <= y1; y++)
			{
				for (x = x0; x <= x1; x++)
				{
					// Each cell of the area that does not match type 0x11 is drawn as tile 49 on
					// layer 2 and set in cellMap, which isCellClear reads as not clear.
					if (!tileTypeMatches(x, y, 0x11))
					{
						Renderer.drawTile(2, x << 3, y << 3, 49, -1);
						
						byte entrySet = 0;
						byte[] buffer = cellMap;
						int index = y * mapWidth + x;
						
						// The bound is the bit capacity, for example 38 bytes << 3 = 304 cells.
						if (buffer != null && index < buffer.length << 3)
						{
							int byteIndex = index / 8;
							int bitIndex  = index % 8;
							
							if (entrySet == 0)
								 buffer[byteIndex] |= 1 << bitIndex;
							else if (entrySet == 1)
								if (! tileTypeInMask(index % mapWidth, index / mapWidth, -821624832))
									 buffer[byteIndex] &= ~(1 << bitIndex);
						}
					}
				}
			}
			
			// stats[1] equal to 1 draws edge tiles on the rows above and below the area. Any other
			// value draws them on the columns left and right. Each edge tile is the tile code
			// there with 0x40 added.
			if (texture == 1)
			{
				for (int side = 0; side < 2; side++)
				{
					for (x = x0; x <= x1; x++)
					{
						if      (side == 0) y = y0 - 1;
						else if (side == 1) y = y1 + 1;
						
						if (tileTypeMatches(x, y, 0x11))
							continue;
						Renderer.drawTile(2, x << 3, y << 3, Collision.tileCode(x, y) | 0x40, -1);
					}
				}
			}
			else
			{
				for (y = y0; y <= y1; y++)
				{
					for (int side = 0; side < 2; side++)
					{
						if      (side == 0) x = x0 - 1;
						else if (side == 1) x = x1 + 1;
						
						if (tileTypeMatches(x, y, 0x11))
							continue;
						Renderer.drawTile(2, x << 3, y << 3, Collision.tileCode(x, y) | 0x40, -1);
					}
				}
			}
		}
	}

	/**
	 * True only when the byte is inside buffer and the cell's bit is 0. An index outside the
	 * buffer counts as not clear.
	 */
	static boolean isCellClear(byte[] buffer, int cellX, int cellY)
	{
		int index    = cellY * mapWidth + cellX;
		int byteIndex = index / 8;
		int bitIndex =  index % 8;
		
		if (byteIndex < 0 || byteIndex > buffer.length - 1)
			return false;
		
		if ((buffer[byteIndex] >> bitIndex & 1) == 0)
			return true;
		
		return false;
	}

	/**
	 * Returns 0x11 outside the map and 0x1F for an empty (0xFF) tile on layer 2, otherwise the
	 * tile itself.
	 */
	static int getTileType(int tileX, int tileY)
	{
		if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight)
			return 0x11;
		
		int tileType;
		if ((tileType = Renderer.tileAt(2, tileX, tileY)) == 0xFF)
			return 0x1F;
		else
			return tileType;
	}

	/**
	 * Each frame chooses a camera mode, derives a goal, and moves the camera. The choice goes in
	 * this order: states 2 and 3 give mode 6, then a one-shot pendingMode, then the player's own
	 * modes. Finally the render layer and viewBounds follow the camera. Nothing happens without a
	 * focus unit.
	 */
	static void updateCamera()
	{
		int goalX;
		int goalY;
		
		if (focusUnit == null)
			return;
		
		cameraMode = -1;
		
		if (screenType == 2 || screenType == 3)
		{
			cameraMode = 6;
		}
		else if (pendingMode != -1)
		{
			cameraMode  = pendingMode;
			pendingMode = -1;
		}
		else if (focusUnit == player)
		{
			if (focusUnit.mode == 1)
			{
				cameraMode = 3;
			}
			else if (inAir)
			{
				cameraMode = 5;
			}
			else if (focusUnit.target != null
				  && focusUnit.target.targetActor == focusUnit
				  && Math.abs(focusUnit.target.screenY - focusUnit.screenY) < 104
				  && Math.abs(focusUnit.target.screenX - focusUnit.screenX) < 123)
			{
				cameraMode = 10;
			}
			else
			{
				computeCameraOffset(focusUnit.facing);
				
				// Unit.lastDir of -1 counts idle frames. Once the count passes moveLimits[2], mode
				// 2 is chosen. Mode 2 has no case below, so the old goal stays.
				if (Unit.lastDir == -1)
				{
					moveCounters[2]++;
					
					if (moveCounters[2] > moveLimits[2])
						 cameraMode = 2;
					else if (cameraMode != 0)
						cameraMode = 3;
					
					moveCounters[0] = 0;
					moveCounters[1] = 0;
					
					nudgeX = 0;
					nudgeY = 0;
				}
				else
				{
					moveCounters[2] = 0;
					
					if (player.mode != 129)
					{
						cameraMode = 3;
					}
					else
					{
						int dx = 0;
						int dy = 0;
						
						// lastDir 0 to 7 maps to a step: 2 gives (1, 0), 6 gives (-1, 0), 0 gives
						// (0, -1), 4 gives (0, 1), and 3 gives (1, 1).
						if (Unit.lastDir >= 1 && Unit.lastDir <= 3) dx =  1;
						else if (Unit.lastDir >= 5 && Unit.lastDir <= 7) dx = -1;
						
						if (Unit.lastDir >= 3 && Unit.lastDir <= 5) dy =  1;
						else if (Unit.lastDir <= 1 || Unit.lastDir >= 7) dy = -1;
						
						// The same step on two frames in a row counts up and selects mode 1. A
						// change of step stores the new one and resets that axis's count.
						if (nudgeX == dx) { moveCounters[0]++; cameraMode = 1; }
						else { moveCounters[0] = 0; nudgeX = dx; }
						
						if (nudgeY == dy) { moveCounters[1]++; cameraMode = 1; }
						else { moveCounters[1] = 0; nudgeY = dy; }
					}
				}
			}
		}
		
		switch (cameraMode)
		{
		// Mode 0 centres the focus at once.
		case 0:
			cameraX = MathUtil.subtract(focusUnit.x, snapX);
			cameraY = MathUtil.subtract(focusUnit.y, snapY);
			camera.setPosition(cameraX, cameraY);
			camSpeed = 0x7800;
			break;
			
		case 1:
			// Mode 1 leads 12 pixels ahead on x and 16 on y in the step direction. An axis with no
			// step keeps its current offset.
			if (nudgeX != 0)
			{
				cameraX = MathUtil.subtract(focusUnit.x, snapX) + nudgeX * MathUtil.toFixed(12);
			}
			else cameraX = focusUnit.x + camDx;
			
			if (nudgeY != 0)
			{
				cameraY = MathUtil.subtract(focusUnit.y, snapY) + nudgeY * MathUtil.toFixed(16);
			}
			else cameraY = focusUnit.y + camDy;
			
			camSpeed = 0xB400;
			break;
			
		case 3:
			cameraX = focusUnit.x + camDx;
			cameraY = focusUnit.y + camDy;
			camSpeed = 0xF000;
			break;
			
		case 4:
			cameraX = MathUtil.subtract(Unit.dummyTarget.x, snapX);
			cameraY = MathUtil.subtract(Unit.dummyTarget.y, snapY);
			camSpeed = 0x3C00;
			break;
			
		case 5:
			// Mode 5 aims at the midpoint of the focus and its parent, then limits how far the
			// player lags behind. Taking the 8.8 values, 0x7B00, 0x7600 and 0x6C00 are 123, 118
			// and 108 pixels; a larger lag pins the camera at that distance with a faster speed.
			cameraX = MathUtil.subtract(focusUnit.x + focusUnit.parent.x >> 1, snapX);
			cameraY = MathUtil.subtract(focusUnit.y + focusUnit.parent.y >> 1, snapY);
			
			int newX = MathUtil.subtract(player.x, cameraX);
			
			if (newX > 0x7B00)
			{
				cameraX = MathUtil.subtract(focusUnit.x, 0x7B00);
				camSpeed = 0xD200;
			}
			else if (newX > 0x7600)
			{
				cameraX = MathUtil.subtract(focusUnit.x, 0x7600);
				camSpeed = 0xB400;
			}
			else if (newX > 0x6C00)
			{
				cameraX = MathUtil.subtract(focusUnit.x, 0x6C00);
				camSpeed = 0x9600;
			}
			else camSpeed = 0x7800;
			break;
			
		case 6:
			camSpeed = 0x7800;
			break;
			
		case 10:
			cameraX = MathUtil.subtract(focusUnit.x + focusUnit.target.x >> 1, snapX);
			cameraY = MathUtil.subtract(focusUnit.y + focusUnit.target.y >> 1, snapY);
			camSpeed = 0x9600;
			break;
		}
		
		goalX = cameraX;
		goalY = cameraY;		
		
		int aGoalX = goalX;
		int aGoalY = goalY;
		
		if (cameraMode == 0)
		{
			camera.setPosition(aGoalX, goalY);
		}
		else if (cameraMode == 6)
		{
			// Mode 6 is placed directly, 0x19 lower.
			camera.setPosition(aGoalX, goalY + 0x19);
		}
		else
		{
			// Mode 1 never pulls back: on an axis where the camera is already past the goal in the
			// step direction, the goal becomes the camera's current position.
			if (cameraMode == 1)
			{
				if ((  nudgeX > 0 && camera.x > aGoalX)
				 || (  nudgeX < 0 && camera.x < aGoalX))
					aGoalX = camera.x;
				
				if ((  nudgeY > 0 && camera.y > aGoalY)
				 || (  nudgeY < 0 && camera.y < aGoalY))
					aGoalY = camera.y;
			}
			
			int distX = MathUtil.abs(camera.x - aGoalX);
			int distY = MathUtil.abs(camera.y - aGoalY);
			
			// This scales the per-axis speed so both axes arrive together. For example, with distX
			// 100, distY 50 and speed 0xF000, cameraStepY is 0x7800.
			if (distX != 0 && distY != 0)
			{
				if (distX >= distY)
				{
					cameraStepX = camSpeed;
					cameraStepY = camSpeed * distY / distX;
				}
				else
				{
					cameraStepY = camSpeed;
					cameraStepX = camSpeed * distX / distY;
				}
			}
			else
			{
				// When either axis distance is 0, both axes get the full speed.
				cameraStepX = camSpeed;
				cameraStepY = camSpeed;
			}
			
			camera.startMove(aGoalX, aGoalY, cameraStepX, cameraStepY);
		}
		
		// The offset after the move is kept, so modes 1 and 3 hold it next frame.
		camDx = camera.x - focusUnit.x;
		camDy = camera.y - focusUnit.y;
		
		shakeY = 0;
		shakeX = 0;
		
		// Each frame of shakeTimer picks a new shakeDir that is never equal to the random roll.
		if (shakeTimer > 0)
		{
			// A shake frame changes shakeDir only; shakeX and shakeY stay 0.
			shakeTimer--;
			
			int dir = MathUtil.randomRange(0, 4);
			
			if (dir == shakeDir)
				 shakeDir = (dir + 2) % 4;
			else shakeDir = dir;
			
			shakeX = 0;
			shakeY = 0;
		}
		
		// Layer 1 is placed at the camera in whole pixels, with the sign handled as for entity
		// bounds.
		Renderer.setPosition(1,
				             (camera.x             < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(camera.x             )) + shakeX,
				             (camera.y + MathUtil.toFixed(0) < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(camera.y + MathUtil.toFixed(0))) + shakeY);
		
		// viewBounds is the visible 0x80 x 0x80 pixel rectangle converted back to fixed point.
		viewBounds[0] = (Renderer.offsetXOf(            1) < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(Renderer.offsetXOf(            1)));
		viewBounds[1] = (Renderer.offsetYOf(            1) < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(Renderer.offsetYOf(            1)));
		viewBounds[2] = (Renderer.offsetXOf(            1) + 0x80 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(Renderer.offsetXOf(            1) + 0x80));
		viewBounds[3] = (Renderer.offsetYOf(            1) + 0x80 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(Renderer.offsetYOf(            1) + 0x80));
	}

	/**
	 * Picks the view corner for facing 0 to 7. Each axis is either the 64 or 80 pixel centre or
	 * one of the limit fields. Any other facing leaves viewX and viewY unchanged.
	 */
	static void computeCameraOffset(int facing)
	{
		switch (facing)
		{
		case 0:
			viewX = focusUnit.x - MathUtil.toFixed(64);
			viewY = focusUnit.y - limitBottom;
			break;
			
		case 2:
			viewX = focusUnit.x - limitLeft;
			viewY = focusUnit.y - MathUtil.toFixed(80);
			break;
			
		case 1:
			viewX = focusUnit.x - limitLeft;
			viewY = focusUnit.y - limitBottom;
			break;
			
		case 3:
			viewX = focusUnit.x - limitLeft;
			viewY = focusUnit.y - limitTop;
			break;
			
		case 4:
			viewX = focusUnit.x - MathUtil.toFixed(64);
			viewY = focusUnit.y - limitTop;
			break;
			
		case 5:
			viewX = focusUnit.x - limitRight;
			viewY = focusUnit.y - limitTop;
			break;
			
		case 6:
			viewX = focusUnit.x - limitRight;
			viewY = focusUnit.y - MathUtil.toFixed(80);
			break;
			
		case 7:
			viewX = focusUnit.x - limitRight;
			viewY = focusUnit.y - limitBottom;
			break;
		}
	}

	public static boolean isMessageShown()
	{
		// A textBoxStyle of -1 means no box.
		if (textBoxStyle != -1)
			return true;
		
		return false;
	}

	public static void clearMessage()
	{
		textBoxStyle = -1;
	}

	/**
	 * Sizes the text box. With neither text, the box is hidden. Example: lineHeight 12, a two-line
	 * title and a four-line body give a title height of 28, then 38, then 98, then a box 101 high.
	 * Index 0 of each wrapped array holds its line count.
	 */
	static void layoutMessage()
	{
		textScroll = 0;
		
		if (textTitle == null && textBody == null)
		{
			textBoxStyle = -1;
			return;
		}
		
		if (lineHeight < 10)
			lineHeight = titleFont.getFontHeight() + titleFont.getLineSpacing();
		
		// A width below 128 becomes 128, so wrapWidth is at least 120.
		if (textBoxWidth < 128)
			textBoxWidth = 128;
		else if (textBoxWidth == 0)
		{
			if (textTitle != null)
			{
				titleFont.measureText(textTitle);
				textBoxWidth = Math.min(ImageBank.measuredWidth + 8, 128);
			}
			else
			{
				textFont.measureText(textTitle);
				textBoxWidth = Math.min(ImageBank.measuredWidth + 8, 128);
			}
		}
		
		wrapWidth = textBoxWidth - 8;
		
		if (textTitle == null)
			titleHeight = 0;
		else
		{
			System.arraycopy(titleFont.wrapText(textTitle, wrapWidth, 0), 0, titleLines, 0, bodyLines.length);
			// the title shows at most three lines
			short lines = titleLines[0] > 3 ? (short)3 : titleLines[0];
			titleHeight = lineHeight * lines + 4;
		}
		
		textBoxHeight = titleHeight + 10;
		
		if (textBody != null)
		{
			System.arraycopy(textFont.wrapText(textBody, wrapWidth, 0), 0, bodyLines, 0, bodyLines.length);
			textBoxHeight += lineHeight * (bodyLines[0] + 1);
		}
		
		textBoxHeight += 3;
	}

	/**
	 * Mode 0 grows the height from 0 in steps of 50 and mode 1 the width. Other modes only store
	 * textAnim.
	 */
	static void setTransition(int mode)
	{
		textAnim = mode;
		
		switch (mode)
		{
		case 0:
			animHeightStep = 50;
			animHeight = 0;
			break;
			
		case 1:
			animWidthStep = 50;
			animWidth = 0;
			break;
		}
	}

	public static void setTextWait(int waitKey, int timeout, boolean useAltKeys)
	{
		textWaitKey = 0x5;
		textTimeout = timeout;
		altKeys = true;
	}

	/**
	 * Matches only on the first byte. A null input gives -1, and so does a first byte not found in
	 * soundHeader. An empty array throws.
	 */
	static byte findIndex(byte[] sig)
	{
		if (sig == null)
			return -1;
	
		byte first = sig[0x0];
		
		byte index = -1;
		
		for (int i = 0; i < soundHeader.length; i++)
		{
			if (first == soundHeader[i])
			{
				// When soundHeader has duplicate bytes, the first index wins.
				index = (byte)i;
				break;
			}
		}
		
		return index;
	}

	/**
	 * Returns at once when no player exists. Errors from stop or close are swallowed, so the state
	 * is reset in every case.
	 */
	static void stopMusic()
	{
		if (musicPlayer == null)
			return;
		
		try
		{
			musicPlayer.stop();
			musicPlayer.close();
		}
		catch (Exception e)
		{;}
		
		currentMusic = -1;
		musicPlayer = null;
	}

	/**
	 * Tracks 0 to 3 and 18 are always allowed. Other tracks depend on soundMode: mode 0 allows 7
	 * to 17, any other mode 4 to 6. Example: soundMode 1 with track 9 returns. A soundMode of -1
	 * blocks everything.
	 */
	static void playTrack(int track, int trackType)
	{
		boolean ok;
		switch (track)
		{
		case 0: case 1: case 2: case 3: case 18:
			ok = true;
			break;
		default:
			ok = (soundMode == 0)
					? (track >= 7 && track <= 17)
					: (track >= 4 && track <= 6 );
			break;
		}
		
		if (! ok || soundMode == -1)
			return;
		
		// Example: while track 5 (priority 1) plays, a request for track 0 (priority 3) is
		// dropped. Repeating the playing track is dropped too.
		if (isPlaying() && (trackPriority[currentMusic] < trackPriority[track] || currentMusic == track))
			return;
		
		stopMusic();
		
		switch (track)
		{
		// Tracks 4 to 6 reuse the buffers of 7 to 9, and tracks 14 to 17 reuse those of 10 to 13.
		case 7:  musicPlayer = GameScreen.createPlayer(trackBuffers[3], trackLengths[3]); break;
		case 8:  musicPlayer = GameScreen.createPlayer(trackBuffers[4], trackLengths[4]); break;
		case 9:  musicPlayer = GameScreen.createPlayer(trackBuffers[5], trackLengths[5]); break;
		case 10: case 14: musicPlayer = GameScreen.createPlayer(trackBuffers[6], trackLengths[6]); break;
		case 11: case 15: musicPlayer = GameScreen.createPlayer(trackBuffers[7], trackLengths[7]); break;
		case 12: case 16: musicPlayer = GameScreen.createPlayer(trackBuffers[8], trackLengths[8]); break;
		case 13: case 17: musicPlayer = GameScreen.createPlayer(trackBuffers[9], trackLengths[9]); break;
		case 4: musicPlayer = GameScreen.createPlayer(trackBuffers[3], trackLengths[3]); break;
		case 5: musicPlayer = GameScreen.createPlayer(trackBuffers[4], trackLengths[4]); break;
		case 6: musicPlayer = GameScreen.createPlayer(trackBuffers[5], trackLengths[5]); break;
		case 0: musicPlayer = GameScreen.createPlayer(stageBytes[0], musicTypes[0]); break;
		case 1: musicPlayer = GameScreen.createPlayer(trackBuffers [0], trackLengths [0]); break;
		case 2: musicPlayer = GameScreen.createPlayer(trackBuffers [1], trackLengths [1]); break;
		case 3: musicPlayer = GameScreen.createPlayer(trackBuffers [2], trackLengths [2]); break;
		case 18: musicPlayer = GameScreen.createPlayer(musicData, musicFormat); break;
		}
		
		try
		{
			// A loop count of 1 plays the track once. On failure currentMusic becomes -1 while
			// musicPlayer stays set.
			musicPlayer.setLoopCount(1);
			musicPlayer.start();
			lastStepTime = frameCount;
			currentMusic = track;
		}
		catch (Exception e)
		{
			currentMusic = -1;
		}
	}

	static void stopPlayback()
	{
		stopMusic();
	}

	static boolean isPlaying()
	{
		if (musicPlayer != null)
		{
			try
			{
				int state = musicPlayer.getState();
				// 400 is the media Player's STARTED state, so a paused or finished player reports
				// false.
				if (state != 400)
					return false;
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		return false;
	}

	/**
	 * Any mode other than -1 starts track 0, which every such mode allows.
	 */
	static void setMusicMode(byte mode, boolean param2) {
		soundMode = mode;
		
		if (mode == -1)
			stopMusic();
		else {
			soundPreset = mode;
			playTrack(0, 1);
		}
	}

	static void playTitleTrack()
	{
		playTrack(18, 1);
	}

	static void handleMenuAction()
	{
		// setupMode is used once. Holding the action key requests screen 4 with load target 0x15
		// and the prompt hidden; otherwise screen 6 is requested. Every later call requests screen
		// 8.
		if (setupMode)
		{
			if (InputKeys.isActionHeld())
			{
				hidePrompt = true;
				loadTarget = 0x15;
				Collision.requestScreen(4);
			}
			else
			{
				Collision.requestScreen(6);
			}
			setupMode = false;
		}
		else Collision.requestScreen(8);
	}

	static void reloadImageSlots() {
		for (int slot = 0; slot < 2; slot++) {
			for (int i = 0; i < ImageBank.slotImageIds[slot].length; i++) {
				ImageBank image = ImageBank.slotImages[slot][i];
				short bitmapIndex = ImageBank.slotImageIds[slot][i];
				if (image != null && bitmapIndex != -1) {
					// An id packs two numbers: the bits above 10 and the low 10 bits, so 0x0C05
					// loads 3 and 5. An id of -1 or a null image is skipped.
					image.load(bitmapIndex >> 10, bitmapIndex & 0x3FF);
				}
			}
		}
		
		for (int slot = 0; slot < 2; slot++) {
			ImageBank.reloadSlot(slot);
			ImageBank.setSlotVolume(slot, slotVolumes[slot]);
		}
	}


	// Camera state of updateCamera and resetSceneState. Positions and speeds are 8.8 fixed point.
	static Unit focusUnit;
	// Half the view, so that focus - snap is the top-left that centres the focus.
	static int snapX, snapY;
	/**
	 * pendingMode is a one-shot request consumed by updateCamera. camDx and camDy are the camera's
	 * offset from focusUnit after the last move.
	 */
	static int cameraMode, pendingMode = -1, camSpeed, camDx, camDy, camIdle, introTimer, introStep;
	/**
	 * nudgeX and nudgeY are -1, 0 or 1. shakeTimer counts the shake frames left.
	 */
	static int nudgeX, nudgeY, shakeTimer, shakeDir;
	/**
	 * Entries 0 and 1 count repeated x and y steps; entry 2 counts idle frames.
	 */
	static int[] moveCounters = new int[3];
	// moveLimits[2] is the number of idle frames before the camera stops following (mode 2).
	static int[] moveLimits = {0, 0, 30};
	static boolean inAir, followPlayer;

	// Scene and group bookkeeping; -1 in lastGroup means no group.
	static int sceneId, sceneRequest, lastScene, lastGroup = -1;
	/**
	 * needRefresh is true while a group shown by showMessage runs.
	 */
	static boolean sceneChanged, needRefresh, found;

	// Set by play state 15.
	static boolean lockInput, soundEnabled;
	static int gridCols, gridRows, gridSize;

	// Text-box layout: wrap width inside the border, and the height of the title lines.
	static int wrapWidth, titleHeight;

	// Priority per track, lower is more important: a playing track is kept while its value is
	// lower than the requested track's. 18 is the short jingle, 5 the alert, 6 to 8 event sounds,
	// 0 to 3 music, 4 and 10 to 17 steps and ambience.
	static final int[] trackPriority = {3, 3, 3, 3, 4, 1, 2, 2, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 0};

	/**
	 * Reapplied per image slot by reloadImageSlots.
	 */
	static int[] slotVolumes = {100, 100};


	/**
	 * Runs once per gameplay frame before the entities update: the current group's tracks (with
	 * the skip), the tracks of idle slots, then the camera.
	 */
	static void update()
	{
		// a shown group runs in state 2 only; its end (all tracks done) returns to state 0
		if (screenType == 2)
			handleStateChange();
		// This runs after the group, so a slot released by a finished group is not run again this
		// frame.
		releaseIdleSprites();
		updateCamera();
		if (camera != null)
			camera.update();
	}

	/**
	 * Play start (also after a Continue): the camera is set around the player and play state 0
	 * entered. The black screen a fresh chapter start sets (fade 1) opens as the curtain (fade 5).
	 */
	static void initChapter()
	{
		resumeChapter();
		
		// This also stores the previous state in nextScreenType.
		setGameState(0);
		
		if (fadeMode == 1)
		{
			fadeMode = 5;
			// The fade starts from its full step count.
			fadeStep = fadeSteps;
		}
	}

	/**
	 * After the party of a saved game is restored: the camera is set around the player.
	 */
	static void resumeChapter()
	{
		// Both are needed, as resetSceneState moves the camera to the player.
		if (player != null && camera != null)
			resetSceneState();
	}

	/**
	 * Before a chapter switch or the return to the menu: the shake ends and every slot is released.
	 */
	static void stopEffects()
	{
		shakeTimer = 0;
		
		if (player != null && camera != null)
			releaseAllSprites();
	}

	/**
	 * Loader start: camera requests of the old scene are dropped.
	 */
	static void prepareLoad()
	{
		pendingMode = -1;
		shakeTimer = 0;
	}

	/**
	 * Tile animation step in play (every 66 ms). The stage layers have no animated tiles, so
	 * there is nothing to advance.
	 */
	static void animateTiles()
	{
	}

	/**
	 * Water animation step in cutscenes. The stage layers have no animated water, so there is
	 * nothing to advance.
	 */
	static void animateWater()
	{
	}

	/**
	 * Level unload: the camera forgets its unit and the scene bookkeeping starts over.
	 */
	static void resetReload()
	{
		focusUnit   = null;
		cameraMode  = -1;
		pendingMode = -1;
		shakeTimer  = 0;
		lastGroup   = -1;
		needRefresh = false;
		inAir       = false;
	}

	/**
	 * Camera mode and targets are reset before resetSceneState recomputes them.
	 */
	static void clearSceneState()
	{
		cameraMode  = -1;
		pendingMode = -1;
		camSpeed    = 0;
		shakeTimer  = 0;
		inAir       = false;
		// snapY adds 19 before halving. Example: viewWidth 128 and viewHeight 128 give snaps of 64
		// and 73 pixels.
		snapX = MathUtil.toFixed(viewWidth >> 1);
		snapY = MathUtil.toFixed(viewHeight + 19 >> 1);
	}

}
