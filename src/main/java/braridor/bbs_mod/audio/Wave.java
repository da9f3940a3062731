package braridor.bbs_mod.audio;

/**
 * PCM-Audiodaten (Format 1 = PCM) mit Kanalzahl, Abtastrate und Bittiefe.
 */
public class Wave
{
    public int audioFormat;
    public int numChannels;
    public int sampleRate;
    public int bitsPerSample;
    public byte[] data;

    public Wave(int audioFormat, int numChannels, int sampleRate, int bitsPerSample, byte[] data)
    {
        this.audioFormat = audioFormat;
        this.numChannels = numChannels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.data = data;
    }

    public float getDuration()
    {
        return this.data.length / (float) (this.numChannels * (this.bitsPerSample / 8) * this.sampleRate);
    }
}
