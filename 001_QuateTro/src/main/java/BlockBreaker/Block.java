/*
 * A falling block in 8.8 fixed-point coordinates that moves down by scrollSpeed per update and is
 * drawn only while its top is above pixel row 178.
 */
package BlockBreaker;

class Block {
    int startX;
    int posX;
    int posY;
    /**
     * 512 in 8.8 fixed point is 2 pixels per update.
     */
    int scrollSpeed = 512;
    Sprite sprite;  

    /**
     * Tests overlap with the paddle, treated as 3 pixels tall; rectangles that only touch at an
     * edge do not count.
     */
    public boolean intersects(Racket paddle) {

        int intersectingLeft = Math.max(posX, paddle.getLeft());
        int intersectingTop = Math.max(posY, paddle.getY());
        int intersectingRight = Math.min(posX + (sprite.frameWidth() << 8), paddle.getRight());
        int intersectingBottom = Math.min(posY + (sprite.frameHeight() << 8), paddle.getY() + (3 << 8));

        if (intersectingLeft >= intersectingRight) {
            return false;
        }

        if (intersectingTop >= intersectingBottom) {
            return false;
        }

        return true;
    }

    Block(SpriteSheet spriteSheet) {
        sprite = new Sprite(spriteSheet);
    }

    final void updateAndDraw(boolean updatePosition) {
        if (updatePosition) {
            posY = posY + scrollSpeed;
        }

        sprite.frameHeight();

        if ( (posY >> 8 ) < 178) {
            sprite.setPosition(posX, posY);
            sprite.draw(-1, 0, 0, true, false);
        } else {

            posY *= 2;
        }
    }
}
