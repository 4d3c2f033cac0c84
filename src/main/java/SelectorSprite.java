/**
 * An Enemy of kind 6 that carries a kind-7 child sprite and lets it go when the hero comes near.
 * setType uses a 33-pixel frame from enemySprites[3], sets speedX to -1 and records the starting
 * height; createChild must then run before update, which reads childSprite. While in phase 0 the
 * child follows at posX + 17 (33 - 16); once the hero is within 16 pixels horizontally the child
 * is set to phase 2 and snapped to the ground, and this sprite moves to phase 3.
 */
public final class SelectorSprite extends Enemy {

    private Enemy childSprite;

    public SelectorSprite(int col, int row) {
        super(col, row, 6);
    }

    /**
     * The sprite is 33 px wide and starts facing -1, on frame 4.
     */
    public final void setType(int type) {
        super.setType(type);
        this.image = GameScreen2.enemySprites[3];
        this.width = 33;
        this.hitWidth = 33;
        this.height = this.image.getHeight();
        this.hitHeight = this.image.getHeight();
        this.speedX = -1;
        this.frameIndex = 4;
        this.originY = this.posY;
    }

    public final void createChild() {
        this.childSprite = GameScreen2.createEnemy(7, this.column, this.row);
        this.childSprite.speedX = this.speedX;
        this.childSprite.posY = this.posY;
    }

    public final void update() {
        super.update();
        switch (this.phase) {
            case 0:
                if (Math.abs(GameScreen2.hero.posX - this.posX) < 16) {
                    this.childSprite.phase = 2;
                    this.childSprite.snapToGround();
                    this.phase = 3;
                    return;
                }
                this.childSprite.posX = this.posX + 33 - 16;
                break;
            default:
                break;
        }

    }
}
