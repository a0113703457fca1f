// Stand-in for AppBrain's BannerDesigns: the designs and colour styles in which a banner shows an offer.
package com.appbrain.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BannerDesigns {
  /** Colours of a banner. */
  public static final class Style {
    final int background;
    final int text;

    Style(int background, int text) {
      this.background = background;
      this.text = text;
    }
  }

  /** What a banner shows of an offer. */
  public static final class Content {
    final String title;
    final String description;
    final String iconUrl;
    final View.OnClickListener clickListener;
    final String url;

    public Content(String title, String description, String iconUrl,
        View.OnClickListener clickListener, String url) {
      this.title = title;
      this.description = description;
      this.iconUrl = iconUrl;
      this.clickListener = clickListener;
      this.url = url;
    }
  }

  /** A banner to make: its content, image, style and size in pixels. */
  public static final class Request {
    final Content content;
    final String imageUrl;
    final Style style;
    final int width;
    final int height;

    public Request(Content content, String imageUrl, Style style, int width, int height) {
      this.content = content;
      this.imageUrl = imageUrl;
      this.style = style;
      this.width = width;
      this.height = height;
    }
  }

  /** A layout of the offer; a styled one takes the request's colours. Images are not loaded. */
  public static final class Design {
    public final boolean styled;
    final boolean withImage;
    final boolean withDescription;

    Design(boolean styled, boolean withImage, boolean withDescription) {
      this.styled = styled;
      this.withImage = withImage;
      this.withDescription = withDescription;
    }

    public View createView(Context context, Request request) {
      Style style = styled ? request.style : STYLES[0];
      LinearLayout layout = new LinearLayout(context);
      layout.setLayoutParams(new ViewGroup.LayoutParams(request.width, request.height));
      layout.setBackgroundColor(style.background);
      ImageView icon = new ImageView(context);
      icon.setContentDescription(withImage ? request.imageUrl : request.content.iconUrl);
      layout.addView(icon);
      LinearLayout texts = new LinearLayout(context);
      texts.setOrientation(LinearLayout.VERTICAL);
      TextView title = new TextView(context);
      title.setText(request.content.title);
      title.setTextColor(style.text);
      texts.addView(title);
      if (withDescription) {
        TextView description = new TextView(context);
        description.setText(request.content.description);
        description.setTextColor(style.text);
        texts.addView(description);
      }
      layout.addView(texts);
      layout.setTag(request.content.url);
      layout.setOnClickListener(request.content.clickListener);
      return layout;
    }
  }

  public static final Style[] STYLES = {
    new Style(Color.WHITE, Color.BLACK),
    new Style(Color.BLACK, Color.WHITE),
    new Style(Color.rgb(0x21, 0x57, 0x9e), Color.WHITE),
    new Style(Color.rgb(0xf0, 0xf0, 0xe0), Color.rgb(0x30, 0x30, 0x30)),
  };

  /** Designs 0 to 3: title, title and description, image and title, image title and description. */
  private static final Design[] DESIGNS = {
    new Design(true, false, false),
    new Design(true, false, true),
    new Design(true, true, false),
    new Design(true, true, true),
  };

  /** The design for a space too small for the others: the title in the default colours. */
  public static final Design FALLBACK = new Design(false, false, false);

  private BannerDesigns() {
  }

  public static Design getDesign(int index) {
    return DESIGNS[index];
  }

  public static boolean needsImage(int index) {
    return DESIGNS[index].withImage;
  }

  /** The fullest design that the offer can fill. */
  public static int pickDesign(boolean hasImage) {
    return hasImage ? 3 : 1;
  }
}
