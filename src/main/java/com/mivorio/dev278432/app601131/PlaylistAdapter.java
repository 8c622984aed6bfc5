/*
 * Binds each playlist entry to a row of title, description, date, play-marker and status views,
 * any of which may be absent from the item layout. Every bind reads the current Playlist and
 * CacheSource, so setPlaylist and setCacheTracker refresh all rows through notifyDataSetChanged. A
 * row's position doubles as its item id. Clicks and context-menu requests on a row are forwarded
 * with its adapter position to the listeners given at construction.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * RecyclerView adapter that shows playlist items with their playback and cache status.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {

  private final int itemLayout;

  public interface ItemClickListener {
    void onItemClick(int position);
  }
  public interface ContextMenuListener {
    void showContextMenu(ContextMenu menu, int position);
  }

  private ItemClickListener itemClickListener;
  private ContextMenuListener contextMenuListener;

  private Playlist playlist;
  private CacheSource cacheTracker;
  private LayoutInflater inflater;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheTracker, int itemLayout) {
    inflater = LayoutInflater.from(context);
    this.playlist = playlist;
    this.cacheTracker = cacheTracker;
    this.itemLayout = itemLayout;
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
  }

  /**
   * Returns null when no playlist is set; otherwise it returns whatever Playlist.getItem gives for
   * the position.
   */
  public Object getItem(int position) {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public void setCacheTracker(CacheSource cacheTracker) {
    this.cacheTracker = cacheTracker;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so an item that moves in the playlist gets a different id.
    return position;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    PlaylistViewHolder pvh = (PlaylistViewHolder) holder;
    if (playlist == null || pvh == null) {
      return;
    }

    AudioItem ai = playlist.getItem(position);
    if (ai != null) {
      if (pvh.title != null) {
        pvh.title.setText(ai.title);
      }
      if (pvh.description != null) {
        // Duration and description are joined with " - " only when both are non-empty. If
        // formatDuration gave 1:30 and the description were Intro, the text is "1:30 - Intro".
        // With no duration it is just "Intro", and with neither it is empty.
        String duration = "";
        String description = "";
        if (ai.durationSeconds > 0) {
          duration = TimeFormatter.formatDuration(ai.durationSeconds);
        }
        if (ai.description != null) {
          // With htmlEnabled, the description's HTML markup is reduced to plain text; otherwise
          // the text is shown as stored. The field is false by default.
          if (htmlEnabled) {
            description = Html.fromHtml(ai.description).toString();
          } else {
            description = ai.description;
          }
        }
        // The extra 3 characters of capacity leave room for the separator.
        StringBuilder sb = new StringBuilder(duration.length() + description.length() + 3);
        sb.append(duration);
        if (description.length() > 0) {
          if (duration.length() > 0) {
            sb.append(" - ");
          }
          sb.append(description);
        }
        pvh.description.setText(sb);
      }
      if (pvh.playMarker != null) {
        // Only the current item shows a marker: a stop icon when Stopped, a pause icon when
        // Paused, and a play icon for any other state. Other rows use INVISIBLE rather than GONE,
        // so they keep the marker's space and row layout does not shift.
        if (playlist.isCurrentIndex(position)) {

          if (playlist.playerState == AudioService.PlayerState.Stopped) {
            pvh.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
          } else {
            if (playlist.playerState == AudioService.PlayerState.Paused) {
              pvh.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
            } else {
              pvh.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            }
          }
          pvh.playMarker.setVisibility(View.VISIBLE);

        } else {
          pvh.playMarker.setVisibility(View.INVISIBLE);
        }
      }

      // The raw pubDate is shown first. If it parses, it is replaced by a span relative to now at
      // minute resolution, using abbreviated relative wording.
      if (pvh.date != null) {
        pvh.date.setText(ai.pubDate);
      }

      if (pvh.date != null && ai.pubDate != null && ai.pubDate.length() > 0) {
        Date itemDate = DateParser.parse(ai.pubDate);
        Date now = new Date();
        if (itemDate != null) {
          pvh.date.setText(DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
              DateUtils.FORMAT_ABBREV_RELATIVE).toString());
        } else {
          pvh.date.setText(ai.pubDate);
        }
      }

      if (pvh.status != null) {
        // Status rules: PAUSED and STOPPED show a saved position when one is above zero, adding a
        // percentage when the item's duration is known. Without a saved position, PAUSED shows its
        // state label and STOPPED shows nothing. READY, ERROR and CANCELLED show nothing, and
        // every other state shows its label.
        if (cacheTracker != null) {
          CacheItem.CacheState state = cacheTracker.getStatus(ai.uri);
          if (state == CacheItem.CacheState.PAUSED) {
            Context ctx = pvh.status.getContext();
            int savedPosition = cacheTracker.getProgress(ai.uri);
            if (savedPosition > 0) {
              if (ai.durationSeconds > 0) {
                // Dividing savedPosition by 1000 puts it in duration's units: 90000 becomes 90 of a
                // 180 duration.
                pvh.status.setText(ctx.getString(R.string.paused_at_x_with_percent, TimeFormatter.formatPosition(savedPosition), TimeFormatter.formatProgress(savedPosition/1000,ai.durationSeconds)));
              } else {
                pvh.status.setText(ctx.getString(R.string.paused_at_x, TimeFormatter.formatPosition(savedPosition)));
              }
            } else {
              pvh.status.setText(state.getLabel(ctx));
            }
          } else if (state == CacheItem.CacheState.STOPPED) {
            Context ctx = pvh.status.getContext();
            int savedPosition = cacheTracker.getProgress(ai.uri);
            if (savedPosition > 0) {
              if (ai.durationSeconds > 0) {
                pvh.status.setText(ctx.getString(R.string.paused_at_x_with_percent, TimeFormatter.formatPosition(savedPosition), TimeFormatter.formatProgress(savedPosition/1000,ai.durationSeconds)));
              } else {
                pvh.status.setText(ctx.getString(R.string.paused_at_x, TimeFormatter.formatPosition(savedPosition)));
              }
            } else {
              pvh.status.setText("");
            }

          } else if (state == CacheItem.CacheState.READY || state == CacheItem.CacheState.ERROR || state == CacheItem.CacheState.CANCELLED) {
            pvh.status.setText("");
          } else {
            pvh.status.setText(state.getLabel(pvh.status.getContext()));
          }
        } else {
          // With no cache tracker, the status is cleared so a recycled row does not keep a stale
          // value.
          pvh.status.setText("");
        }
      }
    } else {
      if (pvh.title != null) {
        // A null item still fills its row; the title names the position so the gap is visible.
        pvh.title.setText("Error: item " + position + " is null");
      }
      if (pvh.description != null) {
        pvh.description.setText("");
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself. Inflating against the
    // parent lets the layout's parameters apply.
    View v = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, viewGroup, false);
    return new PlaylistViewHolder(v);
  }

  public final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

    TextView title = null;
    TextView description = null;
    TextView detail = null;
    TextView status = null;
    TextView date = null;
    ImageView playMarker = null;

    public PlaylistViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
      // Each lookup returns null when the item layout lacks that id. onBindViewHolder checks every
      // view before using it.
      title = (TextView) itemView.findViewById(R.id.title);
      description = (TextView) itemView.findViewById(R.id.description);
      status = (TextView) itemView.findViewById(R.id.status);
      date = (TextView) itemView.findViewById(R.id.date);
      playMarker = (ImageView) itemView.findViewById(R.id.play_marker);
    }

    @Override
    public void onClick(View v) {
      // Handle the click
      final int position = getAdapterPosition();
      itemClickListener.onItemClick(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      final int position = getAdapterPosition();
      // Uses the same position lookup as onClick; the listener fills the menu for that item.
      contextMenuListener.showContextMenu(menu, position);
    }
  }
  /**
   * Read on each bind to choose between HTML-rendered and raw descriptions.
   */
  private boolean htmlEnabled;
}
