/*
 * Base for every drawn object. It holds position and size in fixed-point units, where 256 units
 * make one tile and a tile is 24 pixels, plus the animation fields that pick a frame. It converts
 * units to screen pixels, finds tiles and walls, and tests movement against tile flags in
 * checkCollisions, which leaves push-back distances in the shared static overlapX and overlapY for
 * the caller to apply. Subclasses extend save and load by calling super first, so the field order
 * forms one chain.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    public int tileX;
    public int tileY;
    public int posX;
    public int posY;
    public boolean flipped;
    public int width;
    public int height;
    public int hitWidth;
    public int hitHeight;
    public int animIndex;
    public int frame;
    public int spriteId;
    public int animSet;
    /**
     * These are static and shared by all sprites; checkCollisions resets both to 0, so they hold
     * only the result of the latest call.
     */
    public static int overlapY;
    public static int overlapX;
    
    public void setSize(int w, int h) {
        // Takes pixels and stores units, rounding down: 48 pixels become (48<<8)/24 = 512 units,
        // which is two tiles.
        width = (w << 8) / 24;
        height = (h << 8) / 24;
    }
    
    public void setTile(int tx, int ty) {
        tileX = tx;
        tileY = ty;
    }
    
    public void setHitbox(int w, int h) {
        hitWidth = w;
        hitHeight = h;
    }
    
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
    
    public void draw(Graphics g) {
        int frameIndex = CNM.animFrame(animSet, animIndex, frame);
        CNM.drawSpriteFrame(spriteId, g,
                              frameIndex,
                              toScreenX(posX), 
                              toScreenY(posY),
                              flipped ? 2 : 0);
    }
    
    public void update() {
    }

    public final boolean isOnScreen() {
        // On screen means within 1536 units (6 tiles, 144 pixels) across and 1024 units (4 tiles,
        // 96 pixels) up or down from the player's centre.
        int x1 = CNM.player.getCenterX();
        int y1 = CNM.player.getCenterY();
        return CNM.absDiff(x1, getCenterX()) <= 1536 
            && CNM.absDiff(y1, getCenterY()) <= 1024;
    }

    public static final int toScreenX(int x) {
        // Example: 512 units give 512*24>>8 = 48 pixels.
        return (x * 24) >> 8;
    }

    public static final int toScreenY(int y) {
        return (y * 24) >> 8;
    }

    public final int getCenterX() {
        return posX + (width >> 1);
    }

    public final int getCenterY() {
        return posY + (height >> 1);
    }

    public final int getBottomScreenY() {
        return toScreenY(posY + height);
    }
    
    public final int getCenterTileX() {
        return (posX + (width >> 1)) >> 8;
    }

    public final int getBottomTileY() {
        // One tile is subtracted so the result is the row the sprite stands in: a bottom at 3584
        // gives row 13.
        return (posY + height - 256) >> 8;
    }

    /**
     * Scans left from the centre tile in the standing row and stops only at a tile with flag bit
     * 8, then returns the column just right of it.
     */
    public final int findLeftWall() {    
        int row = getBottomTileY();
        int col;
        for(col = getCenterTileX();
            (CNM.tileFlag(col, row) & 8) == 0;
            col--);
        return col + 1;
    }

    /**
     * Scans right in the same way, stopping only at flag bit 2, and returns the column just left
     * of it.
     */
    public final int findRightWall() {
        int row = getBottomTileY();
        int col;
        for(col = getCenterTileX();
            (CNM.tileFlag(col, row) & 2) == 0;
            col++);
        return col - 1;
    }
    
    public final boolean isFlipped() {
        return flipped;
    }
    
    public final void setFlipped(boolean b) {
        flipped = b;
    }
    
    public void advanceFrame() {
        // Wraps to 0 after the last frame; Inmate checks for frame 0 to detect a finished loop.
        frame = (frame + 1) % CNM.animLength(animSet, animIndex);
    }

    /**
     * Converts the frame's pixel offset into units. When flipped, it measures from the right edge,
     * so the drawn part is mirrored inside width.
     */
    public int getFrameOffsetX() {
        int offset = -CNM.spriteFrameOffsetX(spriteId, frame);
        int frameWidth = CNM.spriteFrameWidth(spriteId, frame);
        if (flipped)
            return width - ((offset + frameWidth << 8) / 24);
        else
            return ((offset << 8) / 24);
    }

    public int getFrameWidth() {
        return (CNM.spriteFrameWidth(spriteId, frame) << 8) / 24;
    }
    
    // mask bits: 1 = top, 2 = left, 4 = bottom, 8 = right
    public final int checkCollisions(int mask, int offsetX, int offsetY) {
        // Each side is tested only if its bit is set in mask. The side tests look at the column
        // the moved edge reaches, across rows from the top down to 10 units above the bottom, so
        // the floor row is not taken for a wall. Walls are flag bit 8 seen from the right and bit
        // 2 seen from the left; beyond the map edge a side counts as blocked with no overlap.
        overlapX = overlapY = 0;
        int result = 0;
        int offset = getFrameOffsetX();
        int frameWidth = getFrameWidth();
        if ((mask & 2) != 0) {
            int left;
            if ((left = posX + offsetX + offset >> 8) < 0)
                result |= 2;
            else {
                int top = posY >> 8;
                for(int lastRow = posY + height - 10 >> 8, row = top; row <= lastRow; row++)
                    if ((CNM.tileFlag(left, row) & 8) != 0) {
                        // Gives the signed move that puts the left edge on the wall's right face:
                        // an edge at 800 moving -42 reaches column 2, so overlapX = 768 - 800 =
                        // -32.
                        overlapX = (left + 1 << 8) - posX - offset;
                        result |= 2;
                        break;
                    }
            }
        }
        if ((mask & 8) != 0) {
            int right;
            if ((right = ((posX + offset + frameWidth) + offsetX) >> 8) >= CNM.mapCols)
                result |= 8;
            else {
                int row = posY >> 8;
                for(int lastRow = (posY + height - 10) >> 8; row <= lastRow; row++)
                    if ((CNM.tileFlag(right, row) & 2) != 0) {
                        // Gives the move that puts the right edge on the left face of the blocking
                        // column.
                        overlapX = (right << 8) - (posX + offset + frameWidth);
                        result |= 8;
                        break;
                    }
            }
        }
        if ((mask & 1) != 0) {
            int top;
            if ((top = posY + offsetY >> 8) < 0) {
                overlapY = posY;
                result |= 1;
            } else {
                int col = posX + offset >> 8;
                for(int lastCol = (posX + offset + frameWidth) >> 8; col <= lastCol; col++)
                    if ((CNM.tileFlag(col, top) & 4) != 0) {
                        overlapY = posY - (top + 1 << 8);
                        result |= 1;
                        break;
                    }
            }
        }
        int bottomEdge;
        // The floor is tested only when the current bottom, bottomEdge minus offsetY, is not below
        // CNM.alignDown(bottomEdge); floors are tiles with flag bit 1 in the row the moved bottom
        // reaches.
        if ((mask & 4) != 0 && ((bottomEdge = posY + offsetY + height) - offsetY) <= CNM.alignDown(bottomEdge))
            if (bottomEdge >> 8 > CNM.mapRows)
                result |= 4;
            else {
                int col = posX + offset >> 8;
                for(int lastCol = (posX + offset + frameWidth) >> 8; col <= lastCol; col++)
                    if ((CNM.tileFlag(col, bottomEdge >> 8) & 1) != 0) {
                        overlapY = CNM.alignDown(bottomEdge) - (posY + height);
                        result |= 4;
                        break;
                    }
            }
        return result;
    }

    public final boolean collidesWith(Sprite sprite) {
        // Compares the drawn frame rectangles, built from frame offset, frame width and height,
        // not hitWidth or hitHeight.
        return CNM.rectsOverlap(posX + getFrameOffsetX(), posY, getFrameWidth(), height,
                          sprite.posX + sprite.getFrameOffsetX(), sprite.posY, sprite.getFrameWidth(), sprite.height);
    }

    /**
     * This order is the save format that Creature, Inmate and Item extend. Any change here must be
     * matched in load, or data saved in the old order would be misread.
     */
    public void save(DataOutputStream dos) throws IOException {
        dos.writeInt(tileX);
        dos.writeInt(tileY);
        dos.writeInt(posX);
        dos.writeInt(posY);
        dos.writeBoolean(flipped);
        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeInt(hitWidth);
        dos.writeInt(hitHeight);
        dos.writeInt(animIndex);
        dos.writeInt(frame);
        dos.writeInt(spriteId);
        dos.writeInt(animSet);
    }

    public void load(DataInputStream dis) throws IOException {
        tileX = dis.readInt();
        tileY = dis.readInt();
        posX = dis.readInt();
        posY = dis.readInt();
        flipped = dis.readBoolean();
        width = dis.readInt();
        height = dis.readInt();
        hitWidth = dis.readInt();
        hitHeight = dis.readInt();
        animIndex = dis.readInt();
        frame = dis.readInt();
        spriteId = dis.readInt();
        animSet = dis.readInt();
    }
}
