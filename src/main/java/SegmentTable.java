import java.io.DataInputStream;
import java.io.IOException;

public final class SegmentTable {
   static int currentIndex = -1;
   static int pendingIndex;
   static int count;
   static long[] positions;   // segment points as packed long (fx x << 32 | fx y)
   static int[] angles;  // direction angle of each segment, in degrees
   static int[] flags;        // transition flags


   
   static int theme;
   static int variant;

   

   /**
    * loadSegments writes count entries into these arrays, so each track resource must stay within
    * 450 segments.
    */
   static final void allocate() {
	   // Allocate arrays sized for max 450 segments
	   positions = new long[450];
	   angles = new int[450];
	   flags = new int[450];
   }

   /**
    * On a read error this returns false, but count and the arrays may already be partly
    * overwritten while currentIndex keeps its old value.
    */
   static final boolean loadSegments(int resId) {
	   DataInputStream stream = null;

      try {
         // Load segment data from resource id 64+resId
         stream = ResourceLoader.openStream(64 + resId);
         count = stream.readInt();

         int x = 0;
         int y = 0;

         // x and y accumulate per-segment deltas, so every stored position is absolute.
         for(int idx = 0; idx < count; ++idx) {
        	// Read the direction angle (the first segment has none)
            if(idx != 0) {
               angles[idx] = stream.readShort();
            } else {
               angles[idx] = 0;
            }

            // Read position: extended (short dx, dy with flag) or compact (byte dx, dy without flag)
            if(stream.readBoolean()) {
               x += stream.readShort();
               y += stream.readShort();
               byte packed = stream.readByte();
               int typeFlags = 0;
               if((packed & 2) == 2) {
                  typeFlags = 2;
               }

               // Bit 0 is tested after bit 1, so the station type wins when both bits are set.
               if((packed & 1) == 1) {
                  typeFlags = 3;
               }
               // Store type flags in the low byte and the remaining packed bits from bit 16
               flags[idx] = typeFlags | (byte)(packed >> 2) << 16;
            } else {
               x += stream.readByte();
               y += stream.readByte();
               flags[idx] = 0;
            }

			// Store position in fixed-point (y inverted: screenHeight - y)
            positions[idx] = (long)TrackUtil.toFixed(x) << 32 | (long)TrackUtil.toFixed(GameMIDlet.screenHeight - y) & 0xFFFFFFFFL;
         }
         
      } catch (IOException e) {
         return false;
      } finally {
         if(stream != null) {
            try {
               stream.close();
               ResourceLoader.finishLoading();
            } catch (IOException ignored) {
               ;
            }
         }

      }

      // Update stage state and load stage with new track index
      currentIndex = pendingIndex;
      // Five tracks per stage: index 7 selects stage 1.
      int stage = currentIndex / 5;
      TrackUtil.selectTheme(stage);
      DCLoop.applyTheme(stage);
      return true;
   }

   // Clear segment table state
   static final void reset() {
      currentIndex = -1;
      count = 0;
   }

   // Check if segment's low flag byte is type 2 (a gap with no rail)
   static final boolean isGap(int idx) {
      return idx >= 0 && idx < count?(flags[idx] & 255) == 2:false;
   }

   // Check if segment's low flag byte is type 3 (the station)
   static final boolean isStation(int idx) {
      return idx >= 0 && idx < count?(flags[idx] & 255) == 3:false;
   }

   // Get the direction angle of a segment, returns 0 for out-of-bounds
   static final int getAngle(int idx) {
      return idx >= 0 && idx < count?angles[idx]:0;
   }

   // Get segment position (fixed-point packed long: x << 32 | y),
   // handles out-of-bounds indices by keeping the nearest endpoint's y
   // and using one fixed-point unit of x per index past the boundary
   static final long getPosition(int idx) {
      // Out-of-range indices read positions[0] or positions[count - 1], so they need count > 0.
      if(idx >= 0 && idx < count) {
         return positions[idx];
      } else if(idx < 0) {
         long pos = positions[0];
         // Here x is |idx| * 4096 rather than an offset from the first point's x, so idx -2 gives
         // x 8192.
         return (long)(idx < 0?-idx:idx) * 4096L << 32 | (long)((int)(pos & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
      } else if(idx >= count) {
         long pos = positions[count - 1];
         // idx == count gives x 0 and idx == count + 1 gives 4096, not an offset from the last
         // point's x.
         return (long)(idx - count) * 4096L << 32 | (long)((int)(pos & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
      } else {
         return positions[idx];
      }
   }

   // Check if point is past the next segment's boundary (side test
   // using fixed-point sin/cos), or, for angles in 0-90 / 270-360,
   // whether the point's x is at or beyond the segment's x
   private static final boolean isPassable(int i, long ptPacked) {
      // The test uses the following segment. Outside the table its angle is 0, so the x-comparison
      // fallback applies.
      ++i;
      int si = 0;
      if(i >= 0 && i < count) {
         si = angles[i];
      }

      long segPos = getPosition(i);
      long perpPt = (long)Fleet.sinScaled(si + 180, 4096) << 32 | -Fleet.sinScaled(si + 90, 4096) & 0xFFFFFFFFL;
      if(Fleet.isOnSameSide(perpPt, segPos, ptPacked)) {
         return true;
      } else if((si < 0 || si > 90) && (si < 270 || si > 360)) {
         return false;
      } else {
         // Angle in 0-90 or 270-360: passable if ptX >= segPosX
         return (int)(ptPacked >> 32 & 0xFFFFFFFFL) >= (int)(segPos >> 32 & 0xFFFFFFFFL);
      }
   }

   // Skip through contiguous passable segments starting from idx,
   // returns the index of the first impassable segment or boundary
   static final int skipPassable(int segIdx, long ptPacked) {
      if(segIdx >= count) {
         return segIdx;
      } else {
         if(isPassable(segIdx, ptPacked)) {
            do {
               ++segIdx;
            } while(isPassable(segIdx, ptPacked));

            return segIdx;
         } else {
            // Walking back stops at the first passing index and returns the failing index just
            // above it.
            do {
               --segIdx;
               // Index 0 itself is never tested; a walk that reaches it returns 0.
               if(segIdx <= 0) {
                  return 0;
               }
            } while(!isPassable(segIdx, ptPacked));

            return segIdx + 1;
         }
      }
   }

   // Get span (difference) between consecutive segments as packed long,
   // returns a default span of one fixed-point unit in x for indices without a next segment
   static final long getSpan(int idx) {
      if(idx >= 0 && idx < count - 1) {
         long curr = positions[idx + 1];
         long prev = positions[idx];
         // Each component is subtracted as a 32-bit int, and y is masked back into the low half.
         // For example, (4096, 8192) to (12288, 4096) gives a span of (8192, -4096).
         return (long)((int)(curr >> 32 & 0xFFFFFFFFL)) - (long)((int)(prev >> 32 & 0xFFFFFFFFL)) << 32 | (long)((int)(curr & 0xFFFFFFFFL)) - (long)((int)(prev & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
      } else {
         // Also returned for the last segment and for an empty table.
         return 4096L << 32;
      }
   }
}
