/*
 * Exercises the palette classes and AspectRatioImageView under Robolectric. The
 * PaletteResourceDecoder gets a serialized-palette decoder and an image decoder that ignores its
 * input and always yields one 8x8 single-colour bitmap, so any palette computed from an image has
 * predictable swatches. The tests decode palettes, encode one with PaletteMagicEncoder and read it
 * back, keep one in a pooled SwatchStore, and measure the view's height from its width.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.graphics.Palette;
import android.view.View.MeasureSpec;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestTest {
  private final PaletteResourceDecoder decoder = new PaletteResourceDecoder(
      new SerializedPaletteDecoder(), new ResourceDecoder<InputStream, Bitmap>() {
        public Resource<Bitmap> decode(InputStream s, int w, int h) {
          Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
          b.eraseColor(Color.rgb(200, 30, 30));
          return new SimpleResource<>(b);
        }
        public String getId() {
          return "test";
        }
      });

  private Palette decode(byte[] bytes) throws Exception {
    return (Palette) decoder.decode(new ByteArrayInputStream(bytes), 8, 8).get();
  }

  @Test
  public void imageGivesPaletteForTheEightTargets() throws Exception {
    // All 64 pixels of the 8x8 bitmap share one colour, so the dominant swatch counts 64.
    Palette p = decode(new byte[] {1, 2});
    assertEquals(8, p.getTargets().size());
    assertEquals(64, p.getDominantSwatch().getPopulation());
  }

  @Test
  public void storedPaletteReadsBackTheSame() throws Exception {
    Palette p = decode(new byte[] {1});
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The encoder reports true, and its bytes, fed back through the same decoder, give equal
    // swatches.
    assertEquals(true, new PaletteMagicEncoder(new SerializedPaletteEncoder())
        .encode(new SimpleResource<>(p), os));
    Palette q = decode(os.toByteArray());
    assertEquals(p.getSwatches(), q.getSwatches());
    assertEquals(p.getVibrantSwatch(), q.getVibrantSwatch());
  }

  @Test
  public void pooledStoreKeepsItsPalettes() throws Exception {
    Palette p = decode(new byte[] {1});
    SwatchStore store = (SwatchStore) new SwatchArrayPool(4).acquire();
    store.putPalette(3, p);
    // Index 3 returns the very palette stored there.
    assertEquals(p, store.getPalette(3));
  }

  @Test
  public void heightFollowsWidth() {
    AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, "1").build());
    ShapeDrawable d = new ShapeDrawable();
    d.setIntrinsicWidth(200);
    d.setIntrinsicHeight(100);
    v.setImageDrawable(d);
    // The width is exactly 300 and the drawable is 200 by 100, so the height is 300 * 100 / 200 =
    // 150.
    v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), 0);
    assertEquals(150, v.getMeasuredHeight());
  }
}
