/*
 * Shows buildings in a RecyclerView, with each row showing a name and a city, and reports a tapped
 * building through the onClick callback given at construction; submit replaces the whole list.
 */
package br.com.melvilio.telaelevador.selector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.data.Predio

/** Lista de prédios; cada item chama {@code onClick} ao ser escolhido. */
class PredioAdapter(
    private val onClick: (Predio) -> Unit,
) : RecyclerView.Adapter<PredioAdapter.Holder>() {

    /**
     * The adapter keeps its own copy, so later changes to the list passed to submit do not reach
     * it.
     */
    private val items = ArrayList<Predio>()

    fun submit(list: List<Predio>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_predio, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nome: TextView = itemView.findViewById(R.id.predioNome)
        private val cidade: TextView = itemView.findViewById(R.id.predioCidade)

        fun bind(predio: Predio) {
            nome.text = predio.nome
            cidade.text = predio.cidade
            // The listener is set again on every bind, so a recycled holder reports the building
            // it now shows, not the one it first held.
            itemView.setOnClickListener { onClick(predio) }
        }
    }
}
