/*
 * Builds keyframe-animated sprite trees from a resource stream, and every node in a tree shares
 * one image array. Each node can hold tracks of five types (alpha, source rectangle, transform,
 * offset, tilt), and applyTrack copies their values into its fields with the 12 fraction bits
 * dropped. start, advance, stop and reset drive a timer that is -1 while the sprite is stopped.
 * draw renders children before the node's own image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public KeyframeTrack[] tracks;
	public Sprite[] children;
	public int frameIndex;
	public Image[] images;
	public int offsetX;
	public int offsetY;
	public int transform;
	public int alpha;
	public int srcX;
	public int srcY;
	public int srcWidth;
	public int srcHeight;
	public int duration;
	/**
	 * -1 while stopped, otherwise the ticks since start. PenaltyScene reads it to time the kick.
	 */
	public int timer;
	public boolean loop;
	public int tilt;

	public Sprite(int duration, boolean loop)
	{
		this.duration = duration;
		this.loop = loop;
		timer = -1;
	}

	/**
	 * The copy shares the image array, gets its own track copies applied to its fields and its own
	 * recursively copied children, and starts stopped because the constructor sets timer to -1.
	 */
	public final Sprite copy()
	{
		Sprite sprite = new Sprite(duration, loop);
		sprite.frameIndex = frameIndex;
		sprite.alpha = alpha;
		sprite.offsetX = offsetX;
		sprite.offsetY = offsetY;
		sprite.transform = transform;
		sprite.srcX = srcX;
		sprite.srcY = srcY;
		sprite.srcWidth = srcWidth;
		sprite.srcHeight = srcHeight;
		sprite.tilt = tilt;
		sprite.images = images;
		if (tracks != null)
		{
			sprite.tracks = new KeyframeTrack[tracks.length];
			for (int i = 0; i < tracks.length; i++)
			{
				sprite.tracks[i] = tracks[i].copy();
				sprite.applyTrack(sprite.tracks[i]);
			}
		}
		if (children != null)
		{
			sprite.children = new Sprite[children.length];
			for (int i = 0; i < children.length; i++)
			{
				sprite.children[i] = children[i].copy();
			}
		}
		return sprite;
	}

	/**
	 * Does nothing if already running. Otherwise it rewinds each track to 0, applies it and starts
	 * every child.
	 */
	public final void start()
	{
		if (timer == -1)
		{
			timer = 0;
			if (tracks != null)
			{
				for (int i = 0; i < tracks.length; i++)
				{
					KeyframeTrack track = tracks[i];
					track.seek(0);
					applyTrack(track);
				}
			}
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
				{
					children[i].start();
				}
			}
		}
	}

	public final void stop()
	{
		if (timer != -1)
		{
			timer = -1;
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
				{
					children[i].stop();
				}
			}
		}
	}

	/**
	 * Stops this node and its children, but rewinds and applies only this node's tracks.
	 */
	public final void reset()
	{
		stop();
		if (tracks != null)
		{
			for (int i = 0; i < tracks.length; i++)
			{
				KeyframeTrack track = tracks[i];
				track.seek(0);
				applyTrack(track);
			}
		}
	}

	public final boolean isPlaying()
	{
		return timer != -1;
	}

	/**
	 * On reaching duration, a looping sprite restarts and replays the overflow. Example: duration
	 * 500, timer 480 and tick 50 give 530, a restart, then advance(30), which leaves timer at 30.
	 * A non-looping sprite stops and its tracks are not advanced.
	 */
	public final void advance(int tick)
	{
		if (timer != -1)
		{
			timer += tick;
			if (timer >= duration)
			{
				int remainingTime = timer - duration;
				stop();
				if (loop)
				{
					start();
					if (remainingTime > 0)
					{
						advance(remainingTime);
					}
					return;
				}
			}
			if (timer != -1)
			{
				if (tracks != null)
				{
					for (int i = 0; i < tracks.length; i++)
					{
						KeyframeTrack anim = tracks[i];
						anim.advance(tick);
						applyTrack(anim);
					}
				}
			}
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
				{
					children[i].advance(tick);
				}
			}
		}
	}

	public final void applyTrack(KeyframeTrack anim)
	{
		if (anim.type == 0)
		{
			alpha = anim.values[0] >> 12;
		} else if (anim.type == 1)
		{
			srcX = anim.values[0] >> 12;
			srcY = anim.values[1] >> 12;
			srcWidth = anim.values[2] >> 12;
			srcHeight = anim.values[3] >> 12;
		} else if (anim.type == 2)
		{
			transform = anim.values[0] >> 12;
		} else if (anim.type == 3)
		{
			offsetX = anim.values[0] >> 12;
			offsetY = anim.values[1] >> 12;
		} else if (anim.type == 4)
		{
			tilt = anim.values[0] >> 12;
		}
	}

	public final void draw(Graphics g)
	{
		draw(g, 0, 0);
	}

	/**
	 * Nothing is drawn unless alpha is 255. Children are drawn from last to first at this node's
	 * offset, then the node's own image region unless frameIndex is -1.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY)
	{
		if (alpha == 255)
		{
			int spriteOffsetX = offsetX + this.offsetX;
			int spriteOffsetY = offsetY + this.offsetY;
			if (children != null)
			{
				for (int i = children.length - 1; i >= 0; i--)
				{
					children[i].draw(g, spriteOffsetX, spriteOffsetY);
				}
			}
			if (frameIndex != -1)
			{
				BaseCanvas.drawRegionAligned(g, images[frameIndex], srcX, srcY, srcWidth, srcHeight, transform, spriteOffsetX, spriteOffsetY, 20);
			}
		}
	}

	/**
	 * The stream starts with an unsigned byte giving the image count. Each image follows as an int
	 * byte length and then its encoded data, and the sprite list comes after the images.
	 */
	public final static Sprite[] load(String name)
		throws IOException
	{
		Image[] fileData;
		DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
		fileData = new Image[dis.readUnsignedByte()];
		for (int i = 0; i < fileData.length; i++)
		{
			int byteCount = dis.readInt();
			byte[] buff = new byte[byteCount];
			dis.readFully(buff);
			fileData[i] = Image.createImage(buff, 0, buff.length);
			System.gc();
		}
		Sprite[] reads = readFrames(dis, fileData);
		dis.close();
		return reads;
	}

	public final static Sprite[] readFrames(DataInputStream dis, Image[] images)
		throws IOException
	{
		Sprite[] sprites = new Sprite[dis.readUnsignedByte()];
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i] = readFrame(dis, images);
		}
		return sprites;
	}

	/**
	 * Reads one tree as a list of nodes. Each node holds its duration, loop flag, image index and
	 * animated-track count, then tracks of types 0 to 4, then child indices. Tracks with at most
	 * one keyframe are applied once and not kept. Children are looked up among nodes already read,
	 * so each must come before its parent. The last node is the root that is returned.
	 */
	public final static Sprite readFrame(DataInputStream dis, Image[] images)
		throws IOException
	{
		Sprite[] sprites = new Sprite[dis.readUnsignedByte()];
		for (int i = 0; i < sprites.length; i++)
		{
			Sprite sprite = new Sprite(dis.readInt(), dis.readBoolean());
			sprites[i] = sprite;
			sprite.images = images;
			sprite.frameIndex = dis.readByte();
			KeyframeTrack[] animationIds = new KeyframeTrack[dis.readUnsignedByte()];
			int k = 0;
			for (int t = 0; t < 5; t++)
			{
				KeyframeTrack anim = new KeyframeTrack(t, dis.readBoolean());
				int animLen = dis.readUnsignedShort();
				// Each keyframe takes channels + 2 ints: an int, an unsigned byte, then one value
				// per channel stored shifted left 12.
				anim.keyframes = new int[animLen * (anim.channels + 2)];
				for (int j = 0; j < animLen; j++)
				{
					int offs = j * (anim.channels + 2);
					anim.keyframes[offs] = dis.readInt();
					anim.keyframes[offs + 1] = dis.readUnsignedByte();
					for (int c = 0; c < anim.channels; c++)
					{
						anim.keyframes[offs + c + 2] = dis.readShort() << 12;
					}
				}
				anim.seek(0);
				sprite.applyTrack(anim);
				if (animLen > 1)
				{
					animationIds[k++] = anim;
				}
			}
			if (animationIds.length > 0)
			{
				sprite.tracks = animationIds;
			}

			Sprite[] childrens = new Sprite[dis.readUnsignedShort()];
			if (childrens.length > 0)
			{
				for (int j = 0; j < childrens.length; j++)
				{
					childrens[j] = sprites[dis.readUnsignedShort()];
				}
				sprite.children = childrens;
			}
		}
		return sprites[sprites.length - 1];
	}
}
