/*
 * Turns a serialized effect description into an effect object ready to run. createEffect reads a
 * list whose first element is a numeric type code and whose optional second element is a keyed
 * config. A switch then either builds a built-in effect from a few tuning values or, for codes 100
 * to 106, assembles one from image data, packed frame records and config settings. Codes 105 and
 * 106 call createEffect again on a nested description and chain the two results in a
 * SequenceAction. A sound id from sndStart or from the caller's role is then stored on any Action
 * result, and anything thrown along the way is logged and turns into a null return.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

/**
 * Holds only the static factory and no fields, so calls share no state and can come in any order.
 */
public final class EffectFactory {
    
    /**
     * role does three jobs: it picks the default sound (1 or 2), it is passed to the bounce
     * animation for types 25 and 26, and it sets the Sparks delay for types 32 and 34. The result
     * is null for an empty list, an unknown type code, a missing image in types 100 to 102, or any
     * error thrown while building.
     */
    public static Object createEffect(TypedValue data, BitmapLoader loader, int role) {
		Object toRet = null;
        try {
			TypedValue[] list = data.getList();
            if (list.length == 0) return null;
            // The type code is always the first element, whatever else the list holds.
            int type = list[0].getInt();
            // With only a type code given, config becomes an empty keyed value, so the later
            // config.get lookups still have something to query.
            TypedValue config = list.length > 1 ? list[1] : TypedValue.ofPairs(new Object[0]);
            // -1 marks that no sound has been chosen yet; the role fallback after the switch tests
            // for exactly this value.
            int snd = -1;
            if (config != null) {
                TypedValue tmp = config.get("sndStart");
                // sndStart counts only when its type is TYPE_INT, the type every image-id branch
                // reads as an int. Any other value leaves snd at -1 so the role-based default
                // below applies.
                if (tmp != null && tmp.type == TypedValue.TYPE_INT) {
                    snd = tmp.getInt();
                }
            }
            switch (type) {
                // Types 1 to 7 default dur to 1000. Most later built-in types default to 60000,
                // types 102 to 104 to 30000, and type 100 to -1.
                case 1: {
                    int dur = 1000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = new SlideInEffect(dur);
					break;
				}
                case 2: {
                    int dur = 1000, dir = 1; // X-only by default
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    if ((tmp = config.get("dir")) != null) {
                        dir = tmp.getInt();
                    }
                    // Bit 0 of dir turns on a 10-unit X amplitude and bit 1 a 10-unit Y amplitude.
                    // dir 3 gives 10 and 10, dir 2 gives 0 and 10, and dir 0 gives a shake with no
                    // movement.
                    toRet = new ShakeEffect(dur, (dir & 1) != 0 ? 10 : 0, (dir & 2) != 0 ? 10 : 0);
					break;
				}
                case 3: {
                    int dur = 1000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = new LightningEffect(dur);
					break;
				}
                case 4: {
                    int dur = 1000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = new Stripes(400, dur);
					break;
				}
                case 5: {
                    int dur = 1000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = FallingFlakes.create(dur);
					break;
				}
                case 6: {
                    int dur = 1000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = SpriteGridEffect.createScattered(dur);
					break;
				}
                case 7: {
                    int dur = 1000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = SpriteGridEffect.createLined(dur);
					break;
				}
                case 8:
                case 9: {
                    // Types 8 and 9 share one parser, so both read color0 and color1 even though
                    // only the Rain built for type 8 receives them.
                    int dur = 60000, color0 = 0xffffff, color1 = 0xdddddd;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    if ((tmp = config.get("color0")) != null) {
                        color0 = tmp.getInt();
                    }
                    if ((tmp = config.get("color1")) != null) {
                        color1 = tmp.getInt();
                    }
                    toRet = type == 8 ? new Rain(false, color0, color1, dur) : new FlashEffect(dur);
					break;
				}
                case 10: {
                    // color falls back to 0 when the config gives none.
                    int dur = 60000, color = 0;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
					if ((tmp = config.get("color")) != null) {
						color = tmp.getInt();
					}
                    toRet = new LineSparkEffect(color, dur);
					break;
				}
                case 0x0b: {
                    int dur = 60000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = Flyer.createTimed(dur);
					break;
				}
                case 0x0c: {
                    // Types 12, 13, 28, 29, 31 and 33 read no config at all; only sndStart and
                    // role still affect them, through the sound step after the switch.
                    toRet = Flyer.createPickup();
					break;
				}
                case 0x0d: {
                    toRet = Flyer.createCoin();
					break;
				}
                case 0x0e: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}
                    toRet = FrameAnimation.createBlink(dur);
					break;
				}
                case 0x0f: {
                    int dur = 60000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = FrameAnimation.createWave(dur);
					break;
				}
                case 0x10: {
                    int dur = 60000;
					TypedValue tmp;
                    if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    toRet = FrameAnimation.createPulse(dur);
					break;
				}
                case 0x11: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}					
                    toRet = new SlideImageTransition(dur);
					break;
				}
                case 0x12: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}					
                    toRet = FrameSwarm.createRain(dur);
					break;
				}
                case 0x13: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}					
                    toRet = FrameSwarm.createSnow(dur);
					break;
				}
                case 0x14: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}					
                    toRet = FrameSwarm.createSparks(dur);
					break;
				}
                case 21: case 23: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}					
                    // Type 23 sets the second constructor flag and 21 clears it. The third flag is
                    // false for both.
                    toRet = new ParticleEffect(dur, type == 23, false);
					break;
				}
                // Type 24 differs from 22 only in the fast-mode flag.
                case 22: case 24: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}					
                    toRet = new PulseEffect(dur, type == 24);
					break;
				}
                case 25: case 26: {
					// These types take no config. The caller's role is passed straight through.
					toRet = FrameAnimation.createBounce(role);
					break;
				}
                case 27: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}
					toRet = new TwinkleEffect(dur);
					break;
				}
                case 28: {
					toRet = Flyer.createBigStar();
					break;
				}
                case 29: {
					toRet = Flyer.createStar();
					break;
				}
                case 30: {
					int dur = 60000;
					TypedValue tmp;
					if ((tmp = config.get("dur")) != null) {
						dur = tmp.getInt();
					}
					toRet = new TileScrollEffect(dur);
					break;
				}
                case 31: {
					toRet = Flyer.createBurst();
					break;
				}
                case 32: {
					int delay = 0;
					// role maps to the Sparks delay: 0 gives 0, 1 gives -150, and any other value
					// gives 150.
					if (role == 0) delay = 0;
                    else if (role == 1) delay = -150;
                    else delay = 150;
					// The second Sparks argument is false here and true for type 34; the delay is
					// derived the same way in both.
					toRet = new Sparks(delay, false);
					break;
				}
                case 33: {
					toRet = Flyer.createBonus();
					break;
				}
                case 34: {
					int delay = 0;
					if (role == 0) delay = 0;
					else if (role == 1) delay = -150;
					else delay = 150;
					// Same role-to-delay mapping as type 32, so role 1 gives -150 and role 5 gives
					// 150, but with the flag set.
					toRet = new Sparks(delay, true);
					break;
				}
                
                // Custom
                case 100: {
                    // img is either a loader id (TYPE_INT) or raw encoded bytes (TYPE_BINARY).
                    // With no loader, an id yields no image. A decode failure is logged and also
                    // yields no image.
                    ImageRegion img = null;
					TypedValue tmp;
                    if  ((tmp = config.get("img")) != null) {
                        if (tmp.type == TypedValue.TYPE_INT) {
                            if (loader != null) img = loader.getImage(tmp.getInt());
                        }
                        else if (tmp.type == TypedValue.TYPE_BINARY) {
                            try {
                                img = new ImageRegion(tmp.getBytes());
                            }
                            catch (Throwable err) {
								Application.logException(err, 594410000);
                            }
                        }
                    }
                    // A missing img key, an id with no loader, an id the loader cannot resolve,
                    // and a failed decode all end here with a null effect.
                    if (img == null) {
                        toRet = null;
						break;
                    }
                    
                    // Without an mspf key, frames advance at a fixed 100 per frame, and the image
                    // is aligned by its center on both axes.
                    int dur = -1, mspf = 100, align = Graphics.VCENTER | Graphics.HCENTER;
                    int offsetX = 0, offsetY = 0, randX = 0, randY = 0;
					int[] frameTimes = null;
                    
					if ((tmp = config.get("dur")) != null) {
                        dur = tmp.getInt();
                    }
                    if ((tmp = config.get("mspf")) != null) {
                        mspf = tmp.getInt();
                    }
                    if ((tmp = config.get("align")) != null) {
                        align = tmp.getInt();
                    }
                    if ((tmp = config.get("offsetX")) != null) {
                        offsetX = tmp.getInt();
                    }
                    if ((tmp = config.get("offsetY")) != null) {
                        offsetY = tmp.getInt();
                    }
                    if ((tmp = config.get("randX")) != null) {
                        randX = tmp.getInt();
                    }
                    if ((tmp = config.get("randY")) != null) {
                        randY = tmp.getInt();
                    }
                    
                    ImageRegion[] frames = null;
					if ((tmp = config.get("frames")) != null) {
                        byte[] frameData = tmp.getBytes();
                        // Each frame record is 8 bytes: four big-endian 16-bit values for srcX,
                        // srcY, width and height. Integer division drops any trailing partial
                        // record. For example, bytes 00 10 00 20 00 08 00 08 give an 8x8 region at
                        // (16, 32).
                        frames = new ImageRegion[frameData.length / 8];
                        for (int i = 0; i < frames.length; i++) {
                            int r1 = (frameData[i << 3] & 0xff) & 0xff;
                            int r2 = (frameData[(i << 3) + 1] & 0xff) & 0xff;
                            int srcX = (r1 << 8) | r2;
                            r1 = (frameData[(i << 3) + 2] & 0xff) & 0xff;
                            r2 = (frameData[(i << 3) + 3] & 0xff) & 0xff;
                            int srcY = (r1 << 8) | r2;
                            r1 = (frameData[(i << 3) + 4] & 0xff) & 0xff;
                            r2 = (frameData[(i << 3) + 5] & 0xff) & 0xff;
                            int width = (r1 << 8) | r2;
                            r1 = (frameData[(i << 3) + 6] & 0xff) & 0xff;
                            r2 = (frameData[(i << 3) + 7] & 0xff) & 0xff;
                            int height = (r1 << 8) | r2;
                            
                            frames[i] = new ImageRegion(img, srcX, srcY, width, height);
                        }
                    }
                    // frames_t uses 12-byte records and, when both keys are present, replaces
                    // whatever frames built, because it runs second and reassigns the array.
                    if ((tmp = config.get("frames_t")) != null) {
                        byte[] frameData = tmp.getBytes();
                        frames = new ImageRegion[frameData.length / 12];
						frameTimes = new int[frames.length];
                        for (int i = 0; i < frames.length; i++) {
                            // Each coordinate joins its first byte shifted left 8 with its second
                            // byte, so 0x01,0x02 gives 258.
                            int srcX = ((frameData[(i * 12)] & 0xff) << 8) | (frameData[(i * 12) + 1] & 0xff);
							int srcY = ((frameData[(i * 12) + 2] & 0xff) << 8) | (frameData[(i * 12) + 3] & 0xff);
							int width = ((frameData[(i * 12) + 4] & 0xff) << 8) | (frameData[(i * 12) + 5] & 0xff);
							int height = ((frameData[(i * 12) + 6] & 0xff) << 8) | (frameData[(i * 12) + 7] & 0xff);
							// The frame time is a big-endian 32-bit value, so bytes 00 00 01 F4
							// give 500.
							int frameTime = ((frameData[(i * 12) + 8] & 0xff) << 24) | ((frameData[(i * 12) + 9] & 0xff) << 16) | ((frameData[(i * 12) + 10] & 0xff) << 8) | (frameData[(i * 12) + 11] & 0xff);
                            
                            frames[i] = new ImageRegion(img, srcX, srcY, width, height);
							frameTimes[i] = frameTime;
                        }
                    }
                    
					// With no frames_t, the constructor taking the single mspf value is used. With
					// neither frames nor frames_t, frames is still null when passed here.
					if (frameTimes == null) {
						toRet = new FrameAnimation(dur, frames, mspf, align, offsetX, offsetY, randX, randY);
					}
					else {
						toRet = new FrameAnimation(dur, frames, frameTimes, align, offsetX, offsetY, randX, randY);
					}
					break;
				}
                case 101: {
                    ImageRegion img = null;
					TypedValue tmp;
					if  ((tmp = config.get("img")) != null) {
                        if (tmp.type == TypedValue.TYPE_INT) {
                            if (loader != null) img = loader.getImage(tmp.getInt());
                        }
                        else if (tmp.type == TypedValue.TYPE_BINARY) {
                            try {
                                img = new ImageRegion(tmp.getBytes());
                            }
                            catch (Throwable err) {
                                Application.logException(err, 491735260);
                            }
                        }
                    }
                    if (img == null) {
                        toRet = null;
						break;
                    }
                    
                    // By default only one frame goes to the middle group and the first and last
                    // groups are empty.
                    int n0 = 0, n1 = 1, n2 = 0;
					int srcY = 0;
                    // speed is shifted left 16, so the default is 65536, or 131072 when
                    // scaleGraphicsSetting is on.
                    int speed = (Application.scaleGraphicsSetting ? 2 : 1) << 16;
					
					// srcY is not used as an image coordinate here; it is stored later as the
					// flyer's priority.
					if ((tmp = config.get("srcY")) != null) srcY = tmp.getInt();
					// Multiplication binds tighter than the shift, so speed 3 with scaling on
					// gives (3 * 2) << 16 = 393216.
					if ((tmp = config.get("speed")) != null) speed = tmp.getInt() * (Application.scaleGraphicsSetting ? 2 : 1) << 16;
                    
                    ImageRegion[] frames = null;
					int[] frameTimes = null;
                    
					// Records have the same 12-byte layout as in type 100. This type reads no
					// frames key, so frames_t is the only source of frames.
					if ((tmp = config.get("frames_t")) != null) {
						byte[] frameData = tmp.getBytes();
						frames = new ImageRegion[frameData.length / 12];
						frameTimes = new int[frames.length];
						for (int i = 0; i < frames.length; i++) {
							int srcX = ((frameData[(i * 12)] & 0xff) << 8) | (frameData[(i * 12) + 1] & 0xff);
							int regionY = ((frameData[(i * 12) + 2] & 0xff) << 8) | (frameData[(i * 12) + 3] & 0xff);
							int width = ((frameData[(i * 12) + 4] & 0xff) << 8) | (frameData[(i * 12) + 5] & 0xff);
							int height = ((frameData[(i * 12) + 6] & 0xff) << 8) | (frameData[(i * 12) + 7] & 0xff);
							int frameTime = ((frameData[(i * 12) + 8] & 0xff) << 24) | ((frameData[(i * 12) + 9] & 0xff) << 16) | ((frameData[(i * 12) + 10] & 0xff) << 8) | (frameData[(i * 12) + 11] & 0xff);
							
							frames[i] = new ImageRegion(img, srcX, regionY, width, height);
							frameTimes[i] = frameTime;
						}
					}

                    if ((tmp = config.get("n0")) != null) n0 = tmp.getInt();
					if ((tmp = config.get("n1")) != null) n1 = tmp.getInt();
					if ((tmp = config.get("n2")) != null) n2 = tmp.getInt();

					// The decoded frames are split into three consecutive groups of sizes n0, n1
					// and n2, each with its own frame times. With n0=2, n1=3, n2=1, frames 0-1
					// form group 0, frames 2-4 group 1 and frame 5 group 2.
					ImageRegion[][] framesNew = new ImageRegion[3][];
					int[][] frametimesNew = new int[3][];

					framesNew[0] = new ImageRegion[n0];
					frametimesNew[0] = new int[n0];
					// frames_t must hold at least n0+n1+n2 records. If it is missing or too short,
					// these copies throw, and the outer catch turns the whole call into null.
					for (int i = 0; i < n0; i++) {
						framesNew[0][i] = frames[i];
						frametimesNew[0][i] = frameTimes[i];
					}
					framesNew[1] = new ImageRegion[n1];
					frametimesNew[1] = new int[n1];
					for (int i = n0; i < n0 + n1; i++) {
						framesNew[1][i - n0] = frames[i];
						frametimesNew[1][i - n0] = frameTimes[i];
					}
					framesNew[2] = new ImageRegion[n2];
					frametimesNew[2] = new int[n2];
					for (int i = n0 + n1; i < n0 + n1 + n2; i++) {
						framesNew[2][i - n0 - n1] = frames[i];
						frametimesNew[2][i - n0 - n1] = frameTimes[i];
					}
					
					boolean playSound = false;
					// Any nonzero hit_vibrate value sets the flyer's playSound flag.
					if ((tmp = config.get("hit_vibrate")) != null) playSound = tmp.getInt() != 0;
					ImageRef overlay = null;
					TypedValue overlayValue;
					// hit_overlay is read as an image id and resolved only through the loader.
					// With no loader or an unknown id, onArrive stays null. overlay_duration
					// defaults to 30000.
					if ((overlayValue = config.get("hit_overlay")) != null) {
						int dur = 30000;
						if ((tmp = config.get("overlay_duration")) != null) dur = tmp.getInt();
						int overlayId = overlayValue.getInt();
						ImageRegion overlayImg = null;
						if  (loader != null) overlayImg = loader.getImage(overlayId);
						if (overlayImg != null) {
							overlay = new ImageRef(overlayImg, dur);
						}
					}
					// The flyer is always placed on layer 0, and its fields are set right after
					// construction, before it is returned.
					Flyer flyer = new Flyer(framesNew, frametimesNew, 160, 160, speed);
					flyer.playSound = playSound;
					flyer.onArrive = overlay;
					flyer.layer = 0;
					flyer.priority = srcY;
					
					toRet = flyer;
					break;
                }
				case 102: {
					ImageRegion img = null;
					TypedValue tmp;
					if ((tmp = config.get("img")) != null) {
						if (tmp.type == TypedValue.TYPE_INT) {
							if (loader != null) img = loader.getImage(tmp.getInt());
						}
						else if (tmp.type == TypedValue.TYPE_BINARY) {
							try {
								img = new ImageRegion(tmp.getBytes());
							}
							catch (Throwable err) {
								Application.logException(err, 962351820);
							}
						}
					}
					if (img == null) {
						toRet = null;
						break;
					}

					// The image is cut into side-by-side patches patch_w wide, and patch_w
					// defaults to 100.
					int dur = 30000, patchW = 100;
					if ((tmp = config.get("dur")) != null) dur = tmp.getInt();
					if ((tmp = config.get("patch_w")) != null) patchW = tmp.getInt();

					// Only whole patches are kept. A 450-wide image with patch_w 100 gives 4
					// frames and leaves the last 50 pixels unused. A patch_w of 0 throws on the
					// division, and the call returns null.
					ImageRegion[] frames = new ImageRegion[img.width / patchW];
					for (int i = 0; i < frames.length; i++) {
						frames[i] = new ImageRegion(img, i * patchW, 0, patchW, img.height);
					}

					toRet = new SpriteGridEffect(frames, false, dur);
					break;
				}
				case 103: {
					ImageRegion img = null;
					TypedValue tmp;
					if ((tmp = config.get("img")) != null) {
						if (tmp.type == TypedValue.TYPE_INT) {
							if (loader != null) img = loader.getImage(tmp.getInt());
						}
						else if (tmp.type == TypedValue.TYPE_BINARY) {
							try {
								img = new ImageRegion(tmp.getBytes());
							}
							catch (Throwable err) {
								Application.logException(err, 957939002);
							}
						}
					}

					// Unlike types 100 to 102, this type does not return early when no image was
					// found. A null img fails at the first width read below, and the outer catch
					// returns null.
					int dur = 30000;
					if ((tmp = config.get("dur")) != null) dur = tmp.getInt();
					int scale = Application.scaleGraphicsSetting ? 2 : 1;
					// Configured speeds are multiplied by 30 and by the scale factor, so speedY0 2
					// with scaling on gives 120. The defaults are already scaled, for example 60
					// or 120 for speedY0.
					int speedX = 0, speedY0 = 60 * scale, speedY1 = 100 * scale;
					if ((tmp = config.get("speedX")) != null) speedX = tmp.getInt() * 30 * scale;
					if ((tmp = config.get("speedY0")) != null) speedY0 = tmp.getInt() * 30 * scale;
					if ((tmp = config.get("speedY1")) != null) speedY1 = tmp.getInt() * 30 * scale;
					boolean animFrame = false; int frameTime = 100;
					if ((tmp = config.get("anim_frame")) != null) animFrame = tmp.getInt() != 0;
					if ((tmp = config.get("frame_time")) != null) frameTime = tmp.getInt();

					int numFrames = 1;
					// Frames are sliced horizontally from the image.
					if ((tmp = config.get("num_frames")) != null) numFrames = tmp.getInt();
					ImageRegion[] frames = new ImageRegion[numFrames];
					for (int i = 0; i < frames.length; i++) {
						// Each frame is an equal-width slice. A 90-wide image with num_frames 3
						// gives slices 30 wide at x 0, 30 and 60. Extra pixels left by the integer
						// division are dropped.
						frames[i] = new ImageRegion(img, (i * (img.width / numFrames)), 0, img.width / numFrames, img.height);
					}

					toRet = new FrameSwarm(frames, speedY0, speedY1, speedX, -1, animFrame, frameTime, dur);
					break;
				}
				case 104: {
					ImageRegion img = null;
					TypedValue tmp;
					if ((tmp = config.get("img")) != null) {
						if (tmp.type == TypedValue.TYPE_INT) {
							if (loader != null) img = loader.getImage(tmp.getInt());
						}
						else if (tmp.type == TypedValue.TYPE_BINARY) {
							try {
								img = new ImageRegion(tmp.getBytes());
							}
							catch (Throwable err) {
								Application.logException(err, 813124076);
							}
						}
					}

					int dur = 30000;
					if ((tmp = config.get("dur")) != null) dur = tmp.getInt();
					int numFrames = 1;
					if ((tmp = config.get("num_frames")) != null) numFrames = tmp.getInt();

					ImageRegion[] frames = new ImageRegion[numFrames];
					// Same equal-width slicing as type 103, and a null image or a num_frames of 0
					// also ends in null through the outer catch.
					int frameW = img.width / numFrames;
					int frameH = img.height;

					for (int i = 0; i < frames.length; i++) {
						frames[i] = new ImageRegion(img, (i * frameW), 0, frameW, frameH);
					}

					toRet = new FallingFlakes(frames, dur);
					break;
				}
				case 105: {
					boolean showRays = true, showChar = true;
					// Both flags default to true, so an empty config shows both the rays and the
					// character.
					Action nextAnim = null;

					TypedValue tmp;
					if ((tmp = config.get("show_rays")) != null) showRays = (tmp.getInt() != 0);
					if ((tmp = config.get("show_char")) != null) showChar = (tmp.getInt() != 0);
					// The nested effect is built recursively with role 0, so its sound comes only
					// from its own sndStart. A result that is not an Action fails the cast and
					// makes the whole call return null.
					if ((tmp = config.get("next_anim")) != null) nextAnim = (Action)createEffect(tmp, loader, 0);

					StreakIntro intro = new StreakIntro();
					intro.drawStreaks = showRays;
					intro.followPanel = showChar;
					// When both flags are off, a bare Action stands in, so the sequence still has
					// a first step.
					Action rayAnim = (!showRays && !showChar) ? new Action() : intro;

					// The intro plays first and the nested effect follows it.
					toRet = nextAnim == null ? rayAnim : new SequenceAction(new Action[] { rayAnim, nextAnim });
					break;
				}
				case 106: {
					boolean showRays = true, showChar = true;
					Action prevAnim = null;

					TypedValue tmp;
					if ((tmp = config.get("show_rays")) != null) showRays = (tmp.getInt() != 0);
					if ((tmp = config.get("show_char")) != null) showChar = (tmp.getInt() != 0);
					if ((tmp = config.get("prev_anim")) != null) prevAnim = (Action)createEffect(tmp, loader, 0);

					StreakRain outro = new StreakRain();
					outro.drawLines = showRays;
					outro.scrollWithScene = showChar;
					Action rayAnim = (!showRays && !showChar) ? new Action() : outro;

					// The order is reversed from type 105: the nested effect runs first and the
					// outro plays last.
					toRet = prevAnim == null ? rayAnim : new SequenceAction(new Action[] { prevAnim, rayAnim });
					break;
				}
                default:
					// Unknown type codes give null. The sound step below then finds nothing to
					// attach a sound to.
					toRet = null;
					break;
            }

			// When sndStart is absent, role 1 and 2 choose sound 1 and 2, and any other role keeps
			// -1.
			if (snd == -1) {
                if (role == 1) snd = 1;
                else if (role == 2) snd = 2;
            }
            // Only Action results carry a sound id. Other effect objects are returned without one,
            // and a nested effect already has the sound chosen in its own call.
            if (toRet != null && toRet instanceof Action) {
                ((Action)toRet).soundId = snd;
            }
            return toRet;
        }
        catch (Throwable err) {
            // Every exception and error from the whole build, including bad casts and out-of-range
            // indexes, ends here, is logged with a fixed code, and gives null.
            Application.logException(err, 725749442);
			toRet = null;
        }
		return toRet;
    }
}
