/*
 * Creates ten flowers once, in the constructor, each with a random offset, size and variant, and
 * loads one flower sprite for all of them.
 */
package com.game;

import java.util.Random;

public final class FlowerField {
    /**
     * Declared before the arrays because their initialisers read it.
     */
    private int count = 10;
    int[] sizes = new int[this.count];
    int[] offsetsX = new int[this.count];
    int[] variants = new int[this.count];
    private Random random = new Random();
    Sprite sprite;

    public FlowerField() {
        this.initFlowers();
    }

    private void initFlowers() {
        int idx;
        for(idx = 0; idx < this.offsetsX.length; ++idx) {
            // The remainder lies in -300..300, so offsets span -200..100. By the same rule, sizes
            // below span 100..240 and variants 0..3.
            this.offsetsX[idx] = -200 + Math.abs(this.random.nextInt() % 301);
        }
        
        for(idx = 0; idx < this.sizes.length; ++idx) {
            this.sizes[idx] = 100 + Math.abs(this.random.nextInt() % 141);
        }
        
        for(idx = 0; idx < this.count; ++idx) {
            this.variants[idx] = Math.abs(this.random.nextInt() % 4);
        }
        
        this.sprite = new Sprite("/spx/hua.sprite", "/spx/hua.png");
        this.sprite.setAction(0);
    }
}
