/*
 * Detects lasting changes in a fixed-size grayscale camera frame and decides when to ask a
 * question about them. Each sample is blurred, compared with a stored baseline after removing any
 * global brightness shift, and must overlap the previous candidate for several samples before it
 * counts. A reported change sets busy and starts the cooldown clock. beginQuestion shares that
 * busy flag and cooldown, and only finish clears busy.
 */
package home.garrizo

class RoomAwarenessEngine(
    val width:Int=160,val height:Int=120,val intervalMs:Long=1000,val cooldownMs:Long=5000,
    val threshold:Int=18,private val minFraction:Double=0.015,private val confirmations:Int=2,
    private val detector:PersonFilter=UnavailablePersonFilter,private val startupMs:Long=0){
    /**
     * baseline is the reference frame. pending is the last candidate frame, which is compared with
     * the next candidate to build streak.
     */
    private var baseline:IntArray?=null;private var pending:IntArray?=null;private var streak=0
    private var firstSample:Long?=null
    private var sampledAt=Long.MIN_VALUE;private var requestedAt=Long.MIN_VALUE
    var enabled=false;private set;@Volatile var busy=false;private set
    var checked=0L;private set;var candidates=0L;private set;var suppressed=0L;private set
    var events=0L;private set;var requests=0L;private set;var completed=0L;private set
    var failed=0L;private set;var discarded=0L;private set
    /**
     * Frames must be at least 8 by 8, and the interval, cooldown, threshold and confirmations must
     * stay in these ranges, otherwise construction throws.
     */
    init{require(width>=8&&height>=8&&intervalMs>=500&&cooldownMs>=5000&&threshold in 5..80&&confirmations>=2)}
    fun start(){enabled=true}
    fun stop(){enabled=false;busy=false;baseline=null;pending=null;streak=0;firstSample=null}
    /**
     * Allows at most one sample per intervalMs. The first sample after construction or rebaseline
     * always passes.
     */
    fun eligible(now:Long)=enabled&&(sampledAt==Long.MIN_VALUE||now-sampledAt>=intervalMs)
    fun discard(){discarded++}
    fun rebaseline(){baseline=null;pending=null;streak=0;sampledAt=Long.MIN_VALUE}
    /**
     * Ignored unless enabled and a question is in flight, so a late or repeated call is not
     * counted twice.
     */
    fun finish(success:Boolean){if(!enabled||!busy)return;if(success)completed++ else failed++;busy=false}
    fun beginQuestion(now:Long):Boolean{
        // Uses the same busy flag and cooldown as the automatic trigger in sample, so a manual
        // question also blocks automatic ones.
        if(!enabled||busy||(requestedAt!=Long.MIN_VALUE&&now-requestedAt<cooldownMs))return false
        busy=true;requests++;requestedAt=now;return true}

    /**
     * Takes a 3x3 box mean. Edge pixels average only the neighbours inside the frame, so a corner
     * pixel divides by 4.
     */
    private fun blur(frame:IntArray)=IntArray(frame.size){index->
        val x=index%width;val y=index/width
        var total=0;var count=0
        for(dy in -1..1)for(dx in -1..1){val xx=x+dx;val yy=y+dy
            if(xx in 0..<width&&yy in 0..<height){total+=frame[yy*width+x+dx];count++}}
        total/count}
    // The median difference is taken as a global brightness shift and subtracted before thresholding.
    private fun mask(first:IntArray,second:IntArray):BooleanArray{
        val histogram=IntArray(511);repeat(first.size){histogram[(first[it]-second[it]+255).coerceIn(0,510)]++}
        var seen=0;var offset=0
        // Walks the cumulative counts to the first bin that holds half the pixels. If every pixel
        // brightens by 10, offset becomes 10 and no pixel crosses threshold.
        for(index in histogram.indices){seen+=histogram[index];if(seen>=first.size/2){offset=index-255;break}}
        return BooleanArray(first.size){kotlin.math.abs(first[it]-second[it]-offset)>=threshold}}

    fun sample(frame:IntArray,now:Long):RoomDecision{
        if(!eligible(now)){discarded++;return RoomDecision("OFF_OR_RATE_LIMITED")}
        // A wrong size or an out-of-range pixel throws before sampledAt moves, so the next frame
        // is still eligible.
        require(frame.size==width*height);require(frame.all{it in 0..255});sampledAt=now;checked++
        val current=blur(frame);val started=firstSample?:now;firstSample=started.also{firstSample=it}
        // While the camera settles, the baseline follows every frame and no change is reported.
        if(now-started<startupMs){baseline=current;pending=null;streak=0;return RoomDecision("CAMERA_SETTLING")}
        val base=baseline?:return RoomDecision("BASELINE").also{baseline=current}
        val changed=mask(current,base);val changedCount=changed.count{it}
        // More than 65% of pixels changing is treated as the camera itself moving, so the current
        // frame becomes the new baseline.
        if(changedCount>frame.size*.65){baseline=current;pending=null;streak=0;return RoomDecision("CAMERA_MOVEMENT_BASELINE_RESET")}
        // At 160x120 with 0.015, fewer than 288 changed pixels count as no change and break any
        // streak.
        if(changedCount<frame.size*minFraction){pending=null;streak=0;suppressed++;return RoomDecision("UNCHANGED_OR_LIGHTING")}
        candidates++
        val before=pending;val beforeMask=before?.let{mask(it,base)}
        val overlap=beforeMask?.indices?.count{changed[it]&&beforeMask[it]}?:0
        // Overlap below 35% of the smaller change restarts the streak at 1. With two
        // confirmations, two overlapping candidates in a row are needed.
        streak=if(beforeMask==null||overlap<minOf(changedCount,beforeMask.count{it})*.35)1 else streak+1
        pending=current
        if(streak<confirmations)return RoomDecision("CONFIRMING_CHANGE")
        // The event is counted even when the cooldown then suppresses it.
        events++;pending=null;streak=0
        if(busy||(requestedAt!=Long.MIN_VALUE&&now-requestedAt<cooldownMs)){suppressed++;return RoomDecision("COOLDOWN")}
        // Builds the bounding box of the changed pixels, with right and bottom exclusive.
        var left=width;var top=height;var right=0;var bottom=0
        changed.indices.forEach{if(!changed[it])return@forEach
            val x=it%width;val y=it/width;left=minOf(left,x);top=minOf(top,y);right=maxOf(right,x+1);bottom=maxOf(bottom,y+1)}
        val evidence=detector.detect(frame,width,height)
        // The baseline moves only here, on a reported change. busy stays set until finish.
        baseline=current;busy=true;requests++;requestedAt=now
        return RoomDecision("CHANGE_DETECTED",ChangeBox(left,top,right,bottom),evidence)}

    fun crop(box:ChangeBox?,localQuestion:Boolean,padding:Int=12):ChangeBox?{
        if(!localQuestion||box==null)return null
        // The padded box is returned only if it covers under 45% of the frame, which at 160x120
        // means under 8640 pixels.
        return box.padded(padding,width,height).takeIf{(it.right-it.left)*(it.bottom-it.top)<width*height*.45}}
}
